/*
 * Exercises snoozing and countdown timers under Robolectric: a snooze sent from the ringing
 * alarm's notification, the countdown shown by TimerService and MainActivity, stopping it, keeping
 * timers across restarts, and TimerReceiver ending a timer. Each test checks the results through
 * app.timers and the shadow AlarmManager's scheduled alarms, so steps that post work are followed
 * by idle() before anything is read.
 */
package com.pelsalor.motivation

import android.app.AlarmManager
import android.app.Notification
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import com.pelsalor.motivation.activity.MainActivity
import com.pelsalor.motivation.receivers.TimerReceiver
import com.pelsalor.motivation.services.ForegroundAlarmService
import com.pelsalor.motivation.services.TimerService
import com.pelsalor.motivation.services.startForegroundNotificationService
import com.pelsalor.motivation.util.FormatUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class SnoozeTest : AppTest() {
    private val alarmManager get() = app.getSystemService(AlarmManager::class.java)
    /**
     * Only alarms scheduled with AlarmClockInfo are counted; other alarms in the shadow's list are
     * left out.
     */
    private fun snoozeClocks() = shadowOf(alarmManager).scheduledAlarms.filter { it.alarmClockInfo != null }

    /** The time left as shown now or up to a second earlier. */
    private fun assertShowsLeft(shown: String, template: String) {
        val left = app.timers.single().getRemainingMillis()
        // Text rendered a moment ago may show up to one second more than is left now. For example,
        // 299_400 ms left accepts the formatting of both 299_400 and 300_400.
        val expected = listOf(left, left + 1000).map { template.format(FormatUtils.formatMillis(it)) }
        assertTrue("$shown not in $expected", shown in expected)
    }

    @Test
    fun notificationSnoozeBringsAlarmBackAndCountdownShowsUntilStopped() {
        app.getAlarm(0)!!.snoozeMinutes = 5
        startForegroundNotificationService(app, 0)
        val ringing = Robolectric.buildService(ForegroundAlarmService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        val snoozedAt = System.currentTimeMillis()
        // The first notification action is taken to be snooze; sending its PendingIntent and then
        // idling lets the broadcast run.
        shadowOf(ringing).lastForegroundNotification.actions[0].actionIntent.send()
        idle()

        assertEquals(ForegroundAlarmService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Snoozing for 5 minutes puts the alarm clock 300_000 ms after snoozedAt, within 2 s for
        // the time the steps take.
        assertEquals(snoozedAt + 5 * 60_000.0, snoozeClocks().single().triggerAtTime.toDouble(), 2000.0)
        assertEquals(0, app.timers.single().alarmId)

        val timerService = Robolectric.buildService(TimerService::class.java).create().startCommand(0, 1).get()
        val lines = shadowOf(timerService).lastForegroundNotification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!
        assertShowsLeft(lines.single().toString(), "%s")

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets the activity's posted UI updates run before the container and label are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val stop = main.findViewById<Button>(R.id.bStopSnooze)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.activeSnoozeContainer).visibility)
        assertShowsLeft(stop.text.toString(), "Stop snooze (%s)")

        stop.performClick()
        assertTrue(app.timers.isEmpty())
        // Stopping must clear both the timer and its alarm clock.
        assertTrue(snoozeClocks().isEmpty())
        assertEquals(View.GONE, main.findViewById<View>(R.id.activeSnoozeContainer).visibility)
    }

    @Test
    fun snoozeAfterARestartKeepsTheStoredTimerAndZeroMinutesSnoozesForTen() {
        // Timer 0 never started; timer 1 runs for alarm 1.
        val timers = (0..1).map { app.newTimer(it) }
        timers[1].setDuration(5 * 60_000L, app)
        timers[1].set(app, alarmManager)
        val restarted = restartApp()
        restarted.getAlarm(0)!!.snoozeMinutes = 0
        // With snoozeMinutes set to 0, the snooze is expected to last 10 minutes, as checked
        // below.
        restarted.setSnoozeAlarm(restarted.getAlarm(0)!!)

        val left = restartApp().timers.map { it.alarmId to it.getRemainingMillis() / 60_000.0 }
        // After the second restart the restored timer for alarm 1 comes first and the new snooze
        // follows it.
        assertEquals(listOf(1, 0), left.map { it.first })
        assertEquals(5.0, left[0].second, 0.05)
        assertEquals(10.0, left[1].second, 0.05)
    }

    @Test
    fun timerCountsDownAndTimerReceiverRemovesTheEndedOneRenumberingTheRest() {
        val timers = (0..1).map { app.newTimer(it) }
        timers.forEach { it.setDuration(10 * 60_000L, app); it.set(app, alarmManager) }
        assertEquals(600_000.0, timers[0].getRemainingMillis().toDouble(), 2000.0)

        // Ending timer 0 removes it, and the survivor's id drops from 1 to 0.
        TimerReceiver().onReceive(app, Intent().putExtra("EXTRA_TIMER_ID", 0))
        assertEquals(listOf(1), app.timers.map { it.alarmId })
        assertEquals(0, app.timers.single().id)
        // Past the end: nothing happens.
        TimerReceiver().onReceive(app, Intent().putExtra("EXTRA_TIMER_ID", 1))
        assertEquals(1, app.timers.size)
        // The survivor's end now reaches TimerReceiver under its new id.
        val end = shadowOf(alarmManager).scheduledAlarms.single()
        // The survivor's pending end alarm must already carry its new id 0, or firing it would
        // miss the timer.
        assertEquals(0, shadowOf(end.operation).savedIntent.getIntExtra("EXTRA_TIMER_ID", -1))
        shadowOf(alarmManager).fireAlarm(end)
        idle()
        assertTrue(app.timers.isEmpty())
    }
}
