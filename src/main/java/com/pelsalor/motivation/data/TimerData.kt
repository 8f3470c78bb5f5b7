/*
 * One countdown whose settings live in Prefs under its id, with alarmId and the end time also kept
 * in memory. Only the two-argument constructor loads those two values; the one-argument form
 * starts at -1 and 0. set stores the end time and registers an exact wake-up broadcast to
 * TimerReceiver. onRemoved and onIdChanged delete or move the stored keys together with that
 * broadcast.
 */
package com.pelsalor.motivation.data

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.AlarmManagerCompat
import com.pelsalor.motivation.app.EXTRA_TIMER_ID
import com.pelsalor.motivation.app.alarmManager
import com.pelsalor.motivation.app.prefs
import com.pelsalor.motivation.receivers.TimerReceiver

/**
 * A countdown, stored in Prefs by id; at its end the AlarmManager tells TimerReceiver.
 */
class TimerData(id: Int) {
    var id = id
        private set

    var alarmId = -1
        set(value) {
            field = value
            prefs.setTimerAlarmId(id, value)
        }

    /**
     * Zero means the timer was never started; isSet also needs the end to lie in the future.
     */
    private var endTime = 0L

    /**
     * Timer id as stored.
     */
    constructor(id: Int, context: Context) : this(id) {
        alarmId = prefs.getTimerAlarmId(id)
        endTime = prefs.getTimerEndTime(id)
    }

    fun isSet() = endTime > 0 && getRemainingMillis() > 0

    fun setVibrate(context: Context, on: Boolean) {
        prefs.setTimerVibrate(id, on)
    }

    fun setSound(context: Context, sound: SoundData?) {
        prefs.setTimerSound(id, sound?.toString() ?: "")
    }

    fun setDuration(millis: Long, context: Context) {
        prefs.setTimerDuration(id.toLong(), millis)
    }

    /**
     * Starts the countdown: the end is now plus the stored duration.
     */
    fun set(context: Context, alarmManager: AlarmManager) {
        // With a stored duration of 60_000 ms started at 12:00:00, the end is 12:01:00 in
        // wall-clock millis, which matches RTC_WAKEUP.
        endTime = System.currentTimeMillis() + prefs.getTimerDuration(id.toLong())
        prefs.setTimerEndTime(id, endTime)
        AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, endTime, endIntent(context))
    }

    /**
     * Zero or less once the timer has ended.
     */
    fun getRemainingMillis() = endTime - System.currentTimeMillis()

    private fun endIntent(context: Context): PendingIntent {
        val intent = Intent(context, TimerReceiver::class.java).putExtra(EXTRA_TIMER_ID, id)
        // The request code is the bare id, so a new set for the same id replaces the pending
        // broadcast.
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    fun onRemoved(context: Context) {
        context.alarmManager.cancel(endIntent(context))
        prefs.removeTimer(id)
    }

    /**
     * Moves the stored keys and the end broadcast to the new id.
     */
    fun onIdChanged(newId: Int, context: Context) {
        // Read before onRemoved deletes the old keys, because these three values are not held in
        // memory.
        val vibrate = prefs.getTimerVibrate(id)
        val sound = prefs.getTimerSound(id)
        val duration = prefs.getTimerDuration(id.toLong())
        onRemoved(context)
        id = newId
        prefs.setTimerAlarmId(id, alarmId)
        prefs.setTimerVibrate(id, vibrate)
        prefs.setTimerSound(id, sound)
        prefs.setTimerDuration(id.toLong(), duration)
        prefs.setTimerEndTime(id, endTime)
        // A timer that has ended or never started keeps its stored end time but gets no new
        // broadcast.
        if (isSet()) {
            AlarmManagerCompat.setExactAndAllowWhileIdle(context.alarmManager, AlarmManager.RTC_WAKEUP, endTime, endIntent(context))
        }
    }
}
