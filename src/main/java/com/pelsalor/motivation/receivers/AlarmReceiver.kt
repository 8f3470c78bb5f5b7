/*
 * Acts on alarm broadcasts that carry an alarm id: ring, snooze and stop. A ring re-arms a
 * repeating alarm or disables a one-shot one, then shows the alarm through ForegroundAlarmService
 * or AlarmActivity, depending on the API level. Snooze and stop end that service, and snooze first
 * hands the alarm to app.setSnoozeAlarm. After any action, the same action string is re-sent as a
 * local broadcast so in-process listeners can refresh.
 */
package com.pelsalor.motivation.receivers

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelsalor.motivation.activity.AlarmActivity
import com.pelsalor.motivation.app.ACTION_RING_ALARM
import com.pelsalor.motivation.app.ACTION_SNOOZE_ALARM
import com.pelsalor.motivation.app.ACTION_STOP_ALARM
import com.pelsalor.motivation.app.EXTRA_ALARM_ID
import com.pelsalor.motivation.app.TAGG
import com.pelsalor.motivation.app.app
import com.pelsalor.motivation.app.alarmManager
import com.pelsalor.motivation.services.startForegroundNotificationService
import com.pelsalor.motivation.services.stopForegroundNotificationService

class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Intents without an action are dropped before any lookup.
        val action = intent.action ?: return
        val alarmId = intent.getIntExtra(EXTRA_ALARM_ID, -1)
        Log.d(TAGG, "onReceive: $action, $alarmId")

        // -1 is the default when EXTRA_ALARM_ID is missing, so such intents stop here; ids unknown
        // to app.getAlarm are dropped by the null check below.
        if (alarmId == -1) return

        val alarm = app.getAlarm(alarmId)
        if (alarm != null) {
            when (action) {
                ACTION_STOP_ALARM -> {
                    stopForegroundNotificationService(context)
                }
                ACTION_SNOOZE_ALARM -> {
                    app.setSnoozeAlarm(alarm)
                    stopForegroundNotificationService(context)
                }
                // Repeating alarms are passed to set with the AlarmManager, and one-shot alarms to
                // setEnabled with false, before anything is shown.
                ACTION_RING_ALARM -> {
                    val alarmManager: AlarmManager = context.alarmManager
                    if (alarm.isRepeat)
                        alarm.set(context, alarmManager)
                    else
                        alarm.setEnabled(app, alarmManager, false)

                    // From Android O, the service is started as a foreground service; older
                    // versions open AlarmActivity directly instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundNotificationService(context, alarmId)
                    } else {
                        context.startActivity(AlarmActivity.createDirectIntent(context, alarmId))
                    }
                }
            }
            // This runs for any action once the alarm is found, including actions that no branch
            // above matched.
            sendAlarmChangedBroadcast(context, action)
        }
    }

    /**
     * Failures are printed and swallowed, so a broadcast error never escapes onReceive.
     */
    private fun sendAlarmChangedBroadcast(context: Context, action: String) {
        try {
            val intent = Intent().apply { this.action = action }
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

}
