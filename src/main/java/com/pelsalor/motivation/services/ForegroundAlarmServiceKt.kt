@file:JvmName("ForegroundAlarmServiceKt")

package com.pelsalor.motivation.services

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.pelsalor.motivation.app.EXTRA_ALARM_ID

/**
 * Stop and destroy existing foreground service
 * @param context App's context
 */
fun stopForegroundNotificationService(context: Context) {
    // Harmless when the service is not running; the call just returns false.
    context.stopService(Intent(context, ForegroundAlarmService::class.java))
}


/**
 * Start a foreground notification service for the given [alarmId]
 *
 * @param context App's context
 * @param alarmId Id of the alarm that isn't dismet yet
 */
fun startForegroundNotificationService(context: Context, alarmId: Int) {
    Intent(context, ForegroundAlarmService::class.java).also {
        it.putExtra(EXTRA_ALARM_ID, alarmId)
        // Falls back to a plain startService below Android O; from O the service has to call
        // startForeground soon after starting.
        ContextCompat.startForegroundService(context, it)
    }
}
