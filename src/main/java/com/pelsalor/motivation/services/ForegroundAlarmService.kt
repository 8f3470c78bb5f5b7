/*
 * onStartCommand looks up the alarm and promotes the service to the foreground with a
 * notification. That notification's snooze and stop actions are sent to AlarmReceiver, which ends
 * the service through stopService. While it runs, one Handler drives two self-reposting runnables:
 * a vibration tick and a volume fade-in for the MediaPlayer. onDestroy removes both runnables,
 * stops playback and cancels the notification.
 */
package com.pelsalor.motivation.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import androidx.core.app.NotificationCompat
import com.pelsalor.motivation.R
import com.pelsalor.motivation.activity.AlarmActivity
import com.pelsalor.motivation.activity.playSound
import com.pelsalor.motivation.activity.setPerceptedVolume
import com.pelsalor.motivation.activity.stopAndCleanup
import com.pelsalor.motivation.app.ACTION_SNOOZE_ALARM
import com.pelsalor.motivation.app.ACTION_STOP_ALARM
import com.pelsalor.motivation.app.ALARM_CHANNEL_ID
import com.pelsalor.motivation.app.ALARM_NOTIFICATION_ID
import com.pelsalor.motivation.app.EXTRA_ALARM_ID
import com.pelsalor.motivation.app.SECOND_MS
import com.pelsalor.motivation.app.TAGG
import com.pelsalor.motivation.app.app
import com.pelsalor.motivation.app.notificationManager
import com.pelsalor.motivation.data.AlarmData
import com.pelsalor.motivation.data.SoundData
import com.pelsalor.motivation.receivers.AlarmReceiver

/**
 * Rings one alarm: keeps notification ALARM_NOTIFICATION_ID in the foreground with snooze and stop
 * actions, and plays its sound with a fade-in.
 */
open class ForegroundAlarmService(name: String = "ForegroundAlarmService") : Service() {

    /**
     * -1 means no alarm; onStartCommand sets it before alarmData is first read.
     */
    private var alarmId: Int = -1
    internal var isVibrate = false

    private var sound: SoundData? = null
    /**
     * Created only on first use. The error listener stops and releases the player and returns
     * true, marking the error as handled.
     */
    private val player: MediaPlayer by lazy {
        MediaPlayer().also {
            it.setOnErrorListener { player, _, _ ->
                Log.e(TAGG, "Error occurred while playing audio.")
                player.stop()
                player.release()
                true
            }
        }
    }

    /**
     * Start of the fade-in, taken from elapsedRealtime when playback begins.
     */
    internal var lastVolumeTime = 0L
    internal val handler: Handler by lazy { Handler() }
    internal var vibrator: Vibrator? = null
    /**
     * Resolved once, on first access, using whatever alarmId holds at that moment.
     */
    internal val alarmData: AlarmData? by lazy { app.getAlarm(alarmId) }

    /**
     * Volume rises linearly with time, e.g. halfway through WAKE_TIME_MS it is half of the alarm's
     * volume. The runnable reposts every VOL_FADE_IN_STEP until WAKE_TIME_MS has passed, then sets
     * full volume and stops reposting.
     */
    internal val volumeRunnable: Runnable by lazy {
        Runnable {
            alarmData?.let {
                val elapsed = SystemClock.elapsedRealtime() - lastVolumeTime
                if (elapsed < AlarmActivity.WAKE_TIME_MS) {
                    player.setPerceptedVolume(elapsed * it.volume / AlarmActivity.WAKE_TIME_MS)
                    handler.postDelayed(volumeRunnable, AlarmActivity.VOL_FADE_IN_STEP)
                } else
                    player.setPerceptedVolume(it.volume)
            }
        }
    }

    /**
     * Reposts every SECOND_MS until stopAnnoyingness removes it, even when isVibrate is false;
     * each tick vibrates for 500 ms only if vibration is on.
     */
    internal val vibrationRunnable: Runnable by lazy {
        Runnable {
            if (isVibrate)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    vibrator?.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
                else
                    vibrator?.vibrate(500)
            handler.postDelayed(vibrationRunnable, SECOND_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as on a START_STICKY restart, yields -1 and leads to stopSelf.
        val id = intent?.let { it.getIntExtra(EXTRA_ALARM_ID, -1) } ?: -1
        alarmId = id
        if (id != -1) {
            app.getAlarm(alarmId)?.let { alarm ->
                startForeground(ALARM_NOTIFICATION_ID, buildNotification(applicationContext, alarm))
                isVibrate = alarm.isVibrate
                // Without a sound, sound stays null and the player is never created.
                if (alarm.hasSound())
                    sound = alarm.sound
                vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
                handler.post(vibrationRunnable)

                // Alarm sound
                if (sound != null) {
                    // Starts at volume 0; volumeRunnable raises it from here.
                    player.playSound(this, sound!!.uri, 0f)
                    lastVolumeTime = SystemClock.elapsedRealtime()
                    handler.postDelayed(volumeRunnable, AlarmActivity.VOL_FADE_IN_STEP)
                }
            }
        } else {
            this@ForegroundAlarmService.stopSelf()
        }
        // If the system kills the service, it may recreate it with a null intent, which lands in
        // the stopSelf branch.
        return Service.START_STICKY
    }

    override fun onDestroy() {
        stopAnnoyingness()
        notificationManager.cancel(ALARM_NOTIFICATION_ID)
        super.onDestroy()
    }

    private fun stopAnnoyingness() {
        // Stop vibration handler
        handler.removeCallbacks(vibrationRunnable)
        // Stop volume handler
        handler.removeCallbacks(volumeRunnable)
        // Stop sound
        if (sound != null)
            // Guarded so the lazy player is not created just to be stopped.
            player.stopAndCleanup()
    }

    private fun updateNotification(alarm: AlarmData) {
        notificationManager.notify(ALARM_NOTIFICATION_ID, buildNotification(this, alarm))
    }

    private fun buildNotification(
            context: Context,
            alarm: AlarmData
    ): Notification {
        val id = alarm.id
        // On O and above, the channel must exist before the notification is posted. Its sound is
        // cleared because the service plays the alarm itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(
                    Context.NOTIFICATION_SERVICE
            ) as NotificationManager

            val name = context.getString(R.string.alarms_channel_name)
            val description = context.getString(R.string.alarms_channel_descriptions)
            val mChannel = NotificationChannel(ALARM_CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH)
            mChannel.description = description

            mChannel.setSound(null, null)
            notificationManager.createNotificationChannel(mChannel)
        }
        // Activity intent
        val activityIntent = AlarmActivity.createPendingIntent(context, alarm.id)
        // Snooze intent
        val snoozeIntent = Intent(ACTION_SNOOZE_ALARM).apply {
            putExtra(EXTRA_ALARM_ID, id)
            setClass(context, AlarmReceiver::class.java)
        }
        // The alarm id as request code keeps each alarm's PendingIntents apart; snooze and stop
        // share it but differ by action, so they are not merged.
        val snoozePendingIntent = PendingIntent.getBroadcast(context, id, snoozeIntent, 0)

        // Stop intent
        val stopIntent = Intent(ACTION_STOP_ALARM).apply {
            putExtra(EXTRA_ALARM_ID, id)
            setClass(context, AlarmReceiver::class.java)
        }
        val stopPendingIntent = PendingIntent.getBroadcast(context, id, stopIntent, 0)


        // Setting notificaion
        return NotificationCompat.Builder(context, ALARM_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_alarm)
                .setContentTitle(context.getString(R.string.alarm_list_title))
                .setContentText(alarm.name)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setSound(null)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setFullScreenIntent(activityIntent, true)
                .setContentIntent(activityIntent)
                .addAction(R.drawable.ic_timer_notification, context.getString(R.string.alarm_alert_snooze_text), snoozePendingIntent)
                .addAction(R.drawable.ic_alarm_off, context.getString(R.string.alarm_alert_dismiss_text), stopPendingIntent)
                .build()
    }
}
