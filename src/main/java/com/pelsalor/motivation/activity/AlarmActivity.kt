/*
 * Shows a full-screen alarm over the lock screen for the alarm whose id comes in the launching
 * intent. Unless that intent turns sound off, it also rings the alarm with a looping alarm-stream
 * sound and repeated vibration. onCreate loads the alarm through app, wakes the screen and starts
 * playback at zero volume. A shared Handler then runs volumeRunnable to raise the volume and
 * vibrationRunnable to buzz each SECOND_MS. onResume re-posts both tasks and restarts the player,
 * onStop removes them and pauses, and onDestroy releases the player and wake lock.
 */
package com.pelsalor.motivation.activity

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.pelsalor.motivation.R
import com.pelsalor.motivation.app.ALARM_NOTIFICATION_REQUEST_CODE
import com.pelsalor.motivation.app.EXTRA_ALARM_ID
import com.pelsalor.motivation.app.EXTRA_SHOULD_PLAY_ALARM_SOUND
import com.pelsalor.motivation.app.MINUTE_MS
import com.pelsalor.motivation.app.SECOND_MS
import com.pelsalor.motivation.app.app
import com.pelsalor.motivation.data.SoundData
import com.pelsalor.motivation.services.stopForegroundNotificationService

class AlarmActivity : AppCompatActivity() {
    private var isVibrate: Boolean = false
    private var sound: SoundData? = null
    /**
     * Defaults to true, so an intent without this extra rings.
     */
    private val shouldPlaySound by lazy { intent.getBooleanExtra(EXTRA_SHOULD_PLAY_ALARM_SOUND, true) }
    /**
     * -1 marks a missing id, and onCreate finishes at once when it sees it.
     */
    private val alarmId by lazy { intent.getIntExtra(EXTRA_ALARM_ID, -1) }
    internal val alarmData by lazy { app.getAlarm(alarmId) }
    private var vibrator: Vibrator? = null
    internal val handler: Handler by lazy { Handler() }
    /**
     * Reposts itself every SECOND_MS even when isVibrate is false, so the loop ends only through
     * handler.removeCallbacks. Each tick asks for a 500 ms buzz.
     */
    internal val vibrationRunnable: Runnable by lazy {
        Runnable {
            if (isVibrate) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        vibrator?.vibrate(
                            VibrationEffect.createOneShot(
                                500L,
                                VibrationEffect.DEFAULT_AMPLITUDE
                            )
                        )
                    } catch (e: NullPointerException) {
                    }
                } else {
                    vibrator?.vibrate(500)
                }
            }
            handler.postDelayed(vibrationRunnable, SECOND_MS)
        }
    }
    private var lastVolumeTime: Long = 0L
    /**
     * Linear fade-in measured from lastVolumeTime. With volume 0.8 and 1000 ms elapsed it sets
     * 1000*0.8/4000 = 0.2 and retries after VOL_FADE_IN_STEP. Once WAKE_TIME_MS has passed it sets
     * the full volume and stops posting itself. Because resumeAnnoyingness does not reset
     * lastVolumeTime, a resume more than 4 s after the start jumps straight to full volume.
     */
    internal val volumeRunnable: Runnable by lazy {
        Runnable {
            alarmData?.let {
                var diff = SystemClock.elapsedRealtime() - lastVolumeTime
                if (diff < WAKE_TIME_MS) {
                    val newVolume = (diff * it.volume) / WAKE_TIME_MS
                    player.setPerceptedVolume(newVolume)
                    handler.postDelayed(volumeRunnable, VOL_FADE_IN_STEP)
                } else {
                    player.setPerceptedVolume(it.volume)
                }
            }
        }
    }
    internal val player: MediaPlayer by lazy {
        MediaPlayer().apply {
            // On a playback error the player is stopped and released, and returning true marks the
            // error as handled.
            setOnErrorListener { mp: MediaPlayer, _: Int, _: Int ->
                mp.stop()
                mp.release()
                true
            }
        }
    }
    /**
     * The timed acquire keeps the screen bright for at most MINUTE_MS and then lets the lock lapse
     * on its own.
     */
    private val screenWakeLock: PowerManager.WakeLock by lazy {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        powerManager.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
            "MyApp::MyWakelockTag"
        )
            .apply {
                acquire(MINUTE_MS)
            }
    }

    companion object {

        const val WAKE_TIME_MS = 4000L
        const val VOL_FADE_IN_STEP = 150L

        /**
         * Uses shouldPlay = false, so opening the alarm from the notification shows it silently.
         * The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, and its extras
         * are replaced by the latest id.
         */
        fun createPendingIntent(context: Context, id: Int): PendingIntent {
            return PendingIntent.getActivity(
                context,
                ALARM_NOTIFICATION_REQUEST_CODE,
                createDirectIntent(context, id, false),
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        fun createDirectIntent(context: Context, id: Int, shouldPlay: Boolean = true) =
            Intent(context, AlarmActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(EXTRA_ALARM_ID, id)
                putExtra(EXTRA_SHOULD_PLAY_ALARM_SOUND, shouldPlay)
            }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reading the lazy property acquires the wake lock before the window flags are set. This
        // happens even when the activity then finishes for a bad id, and onDestroy releases it.
        screenWakeLock

        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN
                    or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        // API 27 and up use the activity methods, while older versions need the matching window
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            )
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        if (alarmId == -1) {
            finish()
            return
        }
        // The local copy lets the compiler smart-cast the nullable lazy value below.
        val alarmData = alarmData
        if (alarmData == null) {
            finish()
            return
        }
        setContentView(R.layout.activity_alarm)

        val tvAlarmName = findViewById<TextView>(R.id.tvAlarmName)
        tvAlarmName.text = alarmData.name

        // When sound is off, sound, vibrator and isVibrate stay unset, and the pause, resume and
        // stop helpers return early.
        if (shouldPlaySound) {
            isVibrate = alarmData.isVibrate

            if (alarmData.hasSound()) {
                sound = alarmData.sound
            }
            vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            sound?.let {
                // Starts at volume 0 and records the start time so volumeRunnable ramps up from
                // silence.
                player.playSound(this, it.uri, 0.0f)
                lastVolumeTime = SystemClock.elapsedRealtime()
                handler.postDelayed(volumeRunnable, VOL_FADE_IN_STEP)
            }

        }

        findViewById<Button>(R.id.alert_button_snooze).setOnClickListener {
            snooze()
        }

        findViewById<Button>(R.id.alert_button_dismiss).setOnClickListener {
            dismiss()
        }
    }

    private fun dismiss() {
        stopForegroundNotificationService(this)
        finish()
    }

    /**
     * Sound and vibration are paused here rather than in onPause, so they continue while the
     * activity is still visible but not in front.
     */
    override fun onStop() {
        pauseAnnoyingness()
        super.onStop()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onRestart() {
        super.onRestart()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
    }

    override fun onPostResume() {
        super.onPostResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onResume() {
        resumeAnnoyingness()
        super.onResume()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    override fun onDestroy() {
        stopAnnoyingness()
        // The timed acquire may already have let the lock go, so it is released only while still
        // held.
        if (screenWakeLock.isHeld) {
            screenWakeLock.release()
        }
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    private fun pauseAnnoyingness() {
        if (!shouldPlaySound) return
        handler.removeCallbacks(vibrationRunnable)
        handler.removeCallbacks(volumeRunnable)
        try {
            player.pause()
        } catch (_: IllegalStateException) {
        }
    }

    private fun resumeAnnoyingness() {
        if (!shouldPlaySound) return
        // Removing before posting keeps one copy of each task queued when onResume runs
        // repeatedly.
        handler.removeCallbacks(vibrationRunnable)
        handler.removeCallbacks(volumeRunnable)
        handler.post(vibrationRunnable)
        handler.post(volumeRunnable)
        try {
            player.start()
        } catch (_: IllegalStateException) {
        }
    }

    private fun stopAnnoyingness() {
        if (!shouldPlaySound) return
        handler.removeCallbacks(vibrationRunnable)
        handler.removeCallbacks(volumeRunnable)
        // Released whether or not a sound was set up, since resumeAnnoyingness creates the player
        // either way.
        player.stopAndCleanup()
    }

    /**
     * shouldPlaySound comes from the intent that created this activity and is cached by lazy. A
     * ringing alarm hands the new intent to a fresh start and closes itself, while a silent one
     * ignores it.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (shouldPlaySound) {
            startActivity(Intent(intent))
            dismiss()
        }
    }

    /**
     * Back is swallowed, so the screen leaves through snooze, dismiss or a new ringing intent.
     */
    override fun onBackPressed() {
        // do nothing
    }

    private fun snooze() {
        // Skipped when the alarm id no longer resolves, but dismiss still runs.
        alarmData?.also {
            app.setSnoozeAlarm(it)
        }
        dismiss()
    }
}

/**
 * If the chosen uri cannot be set or played, reset returns the player to idle so the bundled
 * fallbackring resource can be loaded instead. An exception thrown in that fallback escapes to the
 * caller.
 */
fun android.media.MediaPlayer.playSound(context: Context, alert: Uri, volume: Float) {
    try {
        setDataSource(context, alert)
        startAlarm()
        setPerceptedVolume(volume)
    } catch (e: Exception) {
        reset()
        setDataSourceFromResource(context.resources, R.raw.fallbackring)
        startAlarm()
        setPerceptedVolume(volume)
    }
}

fun android.media.MediaPlayer.startAlarm() {
    // Audio attributes route the sound as an alarm on Lollipop and later, and older versions use
    // the alarm stream directly. Both are set before prepare, as MediaPlayer requires.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
    } else {
        setAudioStreamType(AudioManager.STREAM_ALARM)
    }

    // Looping keeps the sound ringing until stopAndCleanup. prepare is synchronous, so start can
    // follow at once.
    isLooping = true
    prepare()
    start()
}

fun android.media.MediaPlayer.setDataSourceFromResource(resources: Resources, res: Int) {
    resources.openRawResourceFd(res)?.apply {
        setDataSource(fileDescriptor, startOffset, length)
        // The descriptor is closed once MediaPlayer has been given it.
        close()
    }
}

/**
 * Squares the input to map a perceived level to the player's linear gain, so 0.5 becomes 0.25. An
 * IllegalStateException, such as from a released player, is ignored.
 */
fun android.media.MediaPlayer.setPerceptedVolume(percepted: Float) {
    val volume = percepted * percepted
    try {
        setVolume(volume, volume)
    } catch (e: IllegalStateException) {
    }
}

/**
 * stop is called only while playing, and release follows either way. An IllegalStateException from
 * either call is ignored.
 */
fun android.media.MediaPlayer.stopAndCleanup() {
    try {
        if (isPlaying) {
            stop()
        }
        release()
    } catch (e: IllegalStateException) {
    }
}
