/*
 * Keeps the app-wide lists of alarms and timers in memory, rebuilding them from the counts stored
 * in Prefs at startup and writing each new count back whenever an item is added or removed. Ids of
 * both kinds equal their list positions: new items take the list size as id, and removal renumbers
 * every later item through onIdChanged. Snoozing an alarm schedules an AlarmManager alarm clock
 * that broadcasts to AlarmReceiver, and also starts a countdown timer of the same length that is
 * tied to the alarm's id, with TimerService started to run it. cancelActiveSnoozeAlarm undoes both
 * halves, starting from the timer with the least remaining time.
 */
package com.pelsalor.motivation.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.AlarmManagerCompat
import androidx.multidex.MultiDexApplication
import com.pelsalor.motivation.R
import com.pelsalor.motivation.activity.MainActivity
import com.pelsalor.motivation.data.AlarmData
import com.pelsalor.motivation.data.TimerData
import com.pelsalor.motivation.receivers.AlarmReceiver
import com.pelsalor.motivation.services.TimerService
import java.util.Calendar
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class RingApp : MultiDexApplication() {

    companion object {
        private const val SNOOZE_ALARM_PENDING_INTENT_REQUEST_CODE = 10
        /**
         * Set in onCreate, so it stays null until the Application has been created.
         */
        var instance: RingApp? = null
        var prefs: Prefs? = null
    }

    private lateinit var diskIo: Executor
    /**
     * Kept so each alarm's id equals its index; newAlarm and removeAlarm maintain this.
     */
    private val alarms = mutableListOf<AlarmData>()
    val timers = mutableListOf<TimerData>()
    private val alarmManager: AlarmManager by lazy { getSystemService(Context.ALARM_SERVICE) as AlarmManager }

    override fun onCreate() {
        super.onCreate()
        instance = this
        val context = this
        prefs = Prefs(context)
        diskIo = Executors.newSingleThreadExecutor()

        // Rewritten on every start, pointing at this package's raw jingle_3 resource.
        prefs!!.defaultAlarmSound = "JINGL 3:AlarmSoundData:android.resource://" + packageName + "/raw/jingle_3"

        // Ids from 0 to alarmsCount - 1 are loaded in order, so each id matches its index.
        for (i in 0 until prefs!!.alarmsCount) {
            alarms.add(AlarmData(i))
        }

        val timersCount = prefs!!.timersCount
        for (i in 0 until timersCount) {
            val t = TimerData(i, context)
            // Timers that are not set are skipped, so the list can be shorter than the stored
            // count; a kept timer moves to its list position, so newTimer's next id is free.
            if (t.isSet()) {
                if (t.id != timers.size) t.onIdChanged(timers.size, context)
                timers.add(t)
            }
        }

        // Seeds two alarms at 7:30 and 9:00, both left disabled; the flag is cleared only after
        // both are set up.
        if (prefs!!.isFirstLaunch) {
            val alarm = newAlarm()
            alarm.time.set(Calendar.HOUR_OF_DAY, 7)
            alarm.time.set(Calendar.MINUTE, 30)
            alarm.setTime(context, alarmManager, alarm.time.timeInMillis)
            alarm.setEnabled(context, alarmManager, false)
            val alarm2 = newAlarm()
            alarm2.time.set(Calendar.HOUR_OF_DAY, 9)
            alarm2.time.set(Calendar.MINUTE, 0)
            alarm2.setTime(context, alarmManager, alarm2.time.timeInMillis)
            alarm2.setEnabled(context, alarmManager, false)
            prefs!!.isFirstLaunch = false
        }
    }

    /**
     * The list size is a free id because existing ids run from 0 to size - 1.
     */
    fun newAlarm(): AlarmData {
        val id = alarms.size
        val alarm = AlarmData(id, Calendar.getInstance())
        alarm.name = getString(R.string.default_label)
        alarms.add(alarm)
        onAlarmCountChanged()
        return alarm
    }

    /**
     * onRemoved runs before the list changes; afterwards every alarm past the removed index moves
     * down one, e.g. removing id 1 from [0,1,2] turns the old 2 into 1, and the stored count is
     * rewritten.
     */
    fun removeAlarm(alarm: AlarmData) {
        val context = this
        alarm.onRemoved(context)
        alarms.find { it.id == alarm.id }?.let {
            val index = alarms.indexOf(alarm)
            if (index != -1) {
                alarms.removeAt(index)
                val size = alarms.size
                for (i in index until size) {
                    val a = alarms[i]
                    a.onIdChanged(i, context)
                }
                onAlarmCountChanged()
            }
        }
    }

    /**
     * Returns a sorted copy ordered by hour, then minute: the second sort is stable, so the minute
     * order survives within equal hours, e.g. 9:05, 7:30, 9:00 becomes 7:30, 9:00, 9:05.
     */
    fun getAllAlarms(): List<AlarmData> {
        return alarms.sortedBy {
            it.time[Calendar.MINUTE]
        }.sortedBy {
            it.time[Calendar.HOUR_OF_DAY]
        }
    }

    fun getAlarm(id: Int): AlarmData? {
        for (a in alarms) {
            if (a.id == id) return a
        }
        return null
    }

    private fun onAlarmCountChanged() {
        prefs?.alarmsCount = alarms.size
    }

    // Snooze alarm

    private fun setSnoozeTimer(a: AlarmData, minutesToSnooze: Long) {
        // The timer carries the alarm's id so cancelActiveSnoozeAlarm can rebuild the matching
        // broadcast, and it copies the alarm's vibrate and sound settings.
        val t = newTimer(a.id)
        val context = this
        t.setVibrate(context, a.isVibrate)
        t.setSound(context, a.sound)
        // Runs as long as setSnoozeAlarm's alarm clock, so a 0-minute snooze runs 10 minutes here
        // too.
        t.setDuration(TimeUnit.MINUTES.toMillis(minutesToSnooze), context)
        t.set(context, alarmManager)
        onTimerStarted()
    }

    /**
     * Rings at now plus the snooze length, e.g. a 5-minute snooze taken at 8:00 rings at 8:05.
     */
    fun setSnoozeAlarm(a: AlarmData) {
        val snoozeTime = Calendar.getInstance()
        // If snooze is 0 minutes, default to 10 minutes
        val minutesToSnooze = if (a.snoozeMinutes == 0L) 10L else a.snoozeMinutes
        snoozeTime.timeInMillis = snoozeTime.timeInMillis + TimeUnit.MINUTES.toMillis(minutesToSnooze)
        // The show intent, which opens MainActivity, uses a fixed request code with
        // FLAG_CANCEL_CURRENT, so each snooze replaces the previous one.
        AlarmManagerCompat.setAlarmClock(
                alarmManager,
                snoozeTime.timeInMillis,
                PendingIntent.getActivity(
                        this,
                        SNOOZE_ALARM_PENDING_INTENT_REQUEST_CODE, Intent(this, MainActivity::class.java),
                        PendingIntent.FLAG_CANCEL_CURRENT
                ),
                getSnoozePendingIntent(a.id)
        )
        setSnoozeTimer(a, minutesToSnooze)
        // Only before Lollipop is the pending alarm announced through the ALARM_CHANGED broadcast.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            val intent = Intent("android.intent.action.ALARM_CHANGED")
            intent.putExtra("alarmSet", true)
            sendBroadcast(intent)
        }
    }

    /**
     * A request code of alarmId * 100 and an identical intent make the scheduled and cancelled
     * PendingIntents match, e.g. alarm 3 uses 300; FLAG_UPDATE_CURRENT refreshes the extras.
     */
    private fun getSnoozePendingIntent(alarmId: Int): PendingIntent {
        val intent = Intent(ACTION_RING_ALARM)
        intent.putExtra(EXTRA_ALARM_ID, alarmId)
        intent.setClass(this, AlarmReceiver::class.java)
        intent.putExtra(EXTRA_ALARM_ID, alarmId)
        intent.putExtra(EXTRA_ALARM_SNOOZE, true)
        return PendingIntent.getBroadcast(this, alarmId * 100, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Acts on the timer with the least remaining time and does nothing when no timer has time
     * left.
     */
    fun cancelActiveSnoozeAlarm() {
        getActiveTimer()?.let {
            removeTimer(it)
            alarmManager.cancel(getSnoozePendingIntent(it.alarmId))

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                val intent = Intent("android.intent.action.ALARM_CHANGED")
                intent.putExtra("alarmSet", false)
                sendBroadcast(intent)
            }
        }
    }

    // Timers

    fun newTimer(alarmId: Int): TimerData {
        // The timer is only registered here; the caller must set and start it.
        val t = TimerData(timers.size)
        t.alarmId = alarmId
        timers.add(t)
        onTimerCountChanged()
        return t
    }

    /**
     * Uses the same removal and renumbering scheme as removeAlarm.
     */
    fun removeTimer(timer: TimerData) {
        val context = this
        timer.onRemoved(context)
        timers.find { it.id == timer.id }?.let {
            val index = timers.indexOf(timer)
            if (index != -1) {
                timers.removeAt(index)
                val size = timers.size
                for (i in index until size) {
                    val a = timers[i]
                    a.onIdChanged(i, context)
                }
                onTimerCountChanged()
            }
        }
    }

    fun onTimerCountChanged() {
        prefs?.timersCount = timers.size
    }

    fun onTimerStarted() {
        // From Android O on, starting the service this way requires it to call startForeground
        // promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(Intent(this, TimerService::class.java))
        } else {
            startService(Intent(this, TimerService::class.java))
        }
    }

    fun getActiveTimer(): TimerData? {
        return timers.filter { it.getRemainingMillis() > 0 }.minByOrNull { it.getRemainingMillis() }
    }

    /**
     * Picks the enabled alarm whose next occurrence is soonest in the future, and a closestMillis
     * of 0 means none has been picked yet, e.g. gaps of 3h and 40min leave the 40-minute alarm.
     */
    fun getNextAlarm(): AlarmData? {
        var closestAlarm: AlarmData? = null
        var closestMillis = 0L
        val c = Calendar.getInstance()
        val now = c.timeInMillis
        for (a in alarms) {
            if (a.isEnabled) {
                a.getNext()?.let {
                    val timeInMillis = it.timeInMillis
                    val difference = timeInMillis - now
                    if (difference > 0 && (closestMillis == 0L || (difference > 0 && difference < closestMillis))) {
                        closestAlarm = a
                        closestMillis = difference
                    }
                }
            }
        }
        return closestAlarm
    }

    /**
     * Removes expired timers one at a time and searches again after each removal, because removal
     * renumbers the list; the recursion depth equals the number of expired timers.
     */
    private fun updateTimers() {
        val timerToDelete = timers.find { it.getRemainingMillis() <= 0 }
        if (timerToDelete != null) {
            Log.d(TAGG, "update timers, found timer " + timerToDelete.alarmId + ", " + timerToDelete.getRemainingMillis())
            removeTimer(timerToDelete)
            updateTimers()
        } else {
            Log.d(TAGG, "update timers finished")
        }
    }
}
