/*
 * Keeps a foreground notification showing the remaining time of the app's active timer, refreshed
 * by a handler loop. Each start command cancels any pending tick and runs the loop body at once.
 * Each tick reads app.getActiveTimer(), rebuilds the notification from its remaining millis and
 * re-posts itself after TIMER_UPDATE_PERIOD_MS. When no timer is active, re-posting stops and the
 * foreground notification is removed. notificationManager is set in onCreate, and getNotification
 * needs it, so onCreate must run before the first tick.
 */
package com.pelsalor.motivation.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.pelsalor.motivation.R
import com.pelsalor.motivation.activity.MainActivity
import com.pelsalor.motivation.app.NOTIFICATION_CHANNEL_TIMERS
import com.pelsalor.motivation.app.TIMER_UPDATE_PERIOD_MS
import com.pelsalor.motivation.app.app
import com.pelsalor.motivation.util.FormatUtils

class TimerService : Service() {

    companion object {
        private var NOTIFICATION_ID = 427
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that first touches it, which is
     * the thread running the first onStartCommand.
     */
    private val handler: Handler by lazy { Handler() }
    private val runnable: Runnable by lazy {
        object : Runnable {
            override fun run() {
                val activeTimer = app.getActiveTimer()
                if (activeTimer != null) {
                    getNotification(activeTimer.getRemainingMillis())?.also {
                        startForeground(NOTIFICATION_ID, it)
                    }
                    // Inside the object expression `this` is the Runnable itself, so the loop
                    // re-posts the same instance.
                    val self = this
                    handler.apply {
                        // Removing before posting keeps at most one pending tick, even if a start
                        // command and a tick overlap.
                        removeCallbacks(self)
                        postDelayed(self, TIMER_UPDATE_PERIOD_MS)
                    }
                } else {
                    // Passing true also removes the notification, but the service itself is not
                    // stopped here; a later start command resumes the loop.
                    stopForeground(true)
                }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private var notificationManager: NotificationManager? = null

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Dropping the queued tick first keeps repeated starts from running two update loops.
        handler.removeCallbacks(runnable)
        runnable.run()

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    private fun getNotification(remainingTimeMs: Long): Notification? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_TIMERS, "Snoozers", NotificationManager.IMPORTANCE_LOW
            )
            // On Android O and later the channel's sound overrides the builder's, so the channel
            // itself is silenced.
            channel.setSound(null, null)
            // The `!!` throws if onCreate has not yet set the manager.
            notificationManager!!.createNotificationChannel(channel)
        }

        val inboxStyle = NotificationCompat.InboxStyle().run {
            addLine(FormatUtils.formatMillis(remainingTimeMs))
        }
        val activity = Intent(this, MainActivity::class.java)

        return try {
            NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_TIMERS)
                .setSmallIcon(R.drawable.ic_timer_notification)
                .setContentTitle(getString(R.string.title_set_timer))
                .setContentIntent(
                    PendingIntent.getActivity(
                        this, 0, activity, Intent.FLAG_ACTIVITY_NEW_TASK
                    )
                )
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setStyle(inboxStyle)
                .setSound(null)
                .build()
        } catch (e: NullPointerException) {
            // A null result makes the tick skip startForeground but still reschedule, so the next
            // tick tries again.
            null
        }
    }
}
