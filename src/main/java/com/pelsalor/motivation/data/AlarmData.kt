/*
 * Keeps one alarm's settings in memory, each loaded from Prefs under the alarm's id when the
 * object is built and written back by its setter. getNext combines the stored hour and minute with
 * the enabled days to find the next ring, and set registers that ring with AlarmManager as an
 * alarm clock. setTime and setEnabled keep the registration in step with the stored state, while
 * onRemoved and onIdChanged clear or move both the keys and the registration.
 */
package com.pelsalor.motivation.data

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.AlarmManagerCompat
import com.pelsalor.motivation.activity.MainActivity
import com.pelsalor.motivation.app.ACTION_RING_ALARM
import com.pelsalor.motivation.app.EXTRA_ALARM_ID
import com.pelsalor.motivation.app.alarmManager
import com.pelsalor.motivation.app.prefs
import com.pelsalor.motivation.receivers.AlarmReceiver
import java.text.DateFormatSymbols
import java.util.Calendar

/**
 * One alarm, read from Prefs by id; setting a property stores it.
 */
class AlarmData(id: Int) {
    var id = id
        private set

    /**
     * getNext uses only the hour and minute; the date part of the stored millis is ignored.
     */
    val time: Calendar = Calendar.getInstance().apply { timeInMillis = prefs.getAlarmTime(id) }

    /**
     * A new alarm at the given time; the time is stored by setTime.
     */
    constructor(id: Int, calendar: Calendar) : this(id) {
        time.timeInMillis = calendar.timeInMillis
    }

    var name: String = prefs.getAlarmName(id)
        set(value) {
            field = value
            prefs.setAlarmName(id, value)
        }

    var volume: Float = prefs.getAlarmVolume(id)
        set(value) {
            field = value
            prefs.setAlarmVolume(id, value)
        }

    /**
     * Null when the stored string has no separator; the setter stores an empty string for a null
     * sound.
     */
    var sound: SoundData? = SoundData.fromString(prefs.getAlarmSound(id))
        set(value) {
            field = value
            prefs.setAlarmSound(id, value?.toString() ?: "")
        }

    /**
     * Indexed by DAY_MAP position, where 0 is Monday, not by Calendar day constants.
     */
    val days = BooleanArray(DAY_MAP.size) { prefs.getAlarmDayEnabled(id, it) }

    var snoozeMinutes: Long = prefs.getAlarmSnoozeMinutes(id)
        set(value) {
            field = value
            prefs.setAlarmSnoozeMinutes(id, value)
        }

    var isVibrate: Boolean = prefs.getAlarmVibrate(id)
        set(value) {
            field = value
            prefs.setAlarmVibrate(id, value)
        }

    /**
     * Changes only through setEnabled, so the AlarmManager registration follows every change.
     */
    var isEnabled: Boolean = prefs.getAlarmEnabled(id)
        private set

    val isRepeat get() = days.any { it }

    /**
     * The short names of the days that are on, in dialog order; "" when none is.
     */
    val daysString: String
        get() {
            val names = DateFormatSymbols().shortWeekdays
            // shortWeekdays is indexed by Calendar constants, hence the DAY_MAP lookup; with
            // positions 0 and 2 on, this gives "Mon, Wed" in an English locale.
            return DAY_MAP.indices.filter { days[it] }.joinToString(", ") { names[DAY_MAP[it]] }
        }

    fun hasSound() = sound != null

    /**
     * The next ring at or after now: today or, past that, the next day that is on (any day when
     * none is).
     */
    fun getNext(): Calendar? {
        val now = Calendar.getInstance()
        val next = (now.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, this@AlarmData.time[Calendar.HOUR_OF_DAY])
            set(Calendar.MINUTE, this@AlarmData.time[Calendar.MINUTE])
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Eight candidates, today plus seven more days. For example, at Monday 10:00 with only
        // Monday on at 9:00, the loop skips Monday 9:00 and Tuesday to Sunday, then returns next
        // Monday at i = 7. A one-time alarm gets today's time if it is not past, else tomorrow's.
        for (i in 0..7) {
            if (!next.before(now) && (!isRepeat || days[DAY_MAP.indexOf(next[Calendar.DAY_OF_WEEK])])) {
                return next
            }
            next.add(Calendar.DAY_OF_YEAR, 1)
        }
        return null
    }

    fun setDayEnabled(calendarDay: Int, on: Boolean) {
        // A value outside DAY_MAP gives -1, and the array write then throws.
        val position = DAY_MAP.indexOf(calendarDay)
        days[position] = on
        prefs.setAlarmDayEnabled(id, position, on)
    }

    fun setTime(context: Context, alarmManager: AlarmManager, millis: Long) {
        time.timeInMillis = millis
        prefs.setAlarmTime(id, millis)
        // Re-registering uses the same request code and FLAG_UPDATE_CURRENT, so AlarmManager
        // replaces the earlier alarm; AlarmRulesTest finds a single one.
        if (isEnabled) set(context, alarmManager)
    }

    fun setEnabled(context: Context, alarmManager: AlarmManager, on: Boolean) {
        isEnabled = on
        prefs.setAlarmEnabled(id, on)
        if (on) set(context, alarmManager) else alarmManager.cancel(ringIntent(context))
    }

    /**
     * Schedules the next ring as an alarm clock that reaches AlarmReceiver.
     */
    fun set(context: Context, alarmManager: AlarmManager) {
        val next = getNext() ?: return
        // Opened from the alarm clock info; its request code is the bare id.
        val show = PendingIntent.getActivity(
            context, id, Intent(context, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT
        )
        AlarmManagerCompat.setAlarmClock(alarmManager, next.timeInMillis, show, ringIntent(context))
    }

    /**
     * Request code id * 100 + 1: RingApp's snooze intent for the same alarm takes id * 100.
     */
    private fun ringIntent(context: Context): PendingIntent {
        val intent = Intent(ACTION_RING_ALARM)
        intent.setClass(context, AlarmReceiver::class.java)
        intent.putExtra(EXTRA_ALARM_ID, id)
        return PendingIntent.getBroadcast(context, id * 100 + 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    fun onRemoved(context: Context) {
        context.alarmManager.cancel(ringIntent(context))
        prefs.removeAlarm(id)
    }

    /**
     * Moves the stored keys and the schedule to the new id.
     */
    fun onIdChanged(newId: Int, context: Context) {
        // Runs first, so the old id's keys are deleted and its ring is cancelled while the values
        // in memory survive to be written under the new id.
        onRemoved(context)
        id = newId
        prefs.setAlarmName(id, name)
        prefs.setAlarmVolume(id, volume)
        prefs.setAlarmSound(id, sound?.toString() ?: "")
        days.forEachIndexed { position, on -> prefs.setAlarmDayEnabled(id, position, on) }
        prefs.setAlarmSnoozeMinutes(id, snoozeMinutes)
        prefs.setAlarmVibrate(id, isVibrate)
        prefs.setAlarmTime(id, time.timeInMillis)
        // Schedules under the new request code when the alarm is on, or cancels that code when it
        // is off.
        setEnabled(context, context.alarmManager, isEnabled)
    }
}
