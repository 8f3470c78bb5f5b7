/*
 * Exercises what happens when alarms go off. The first test enables a one-time alarm and a weekly
 * alarm and fires every scheduled alarm clock through the shadow alarm manager. It then checks the
 * list, the rescheduling, and the foreground services that were started. Firing does not run those
 * services by itself, so the test drains the started-service queue and builds each service by hand
 * from its intent. The second test drives the ringing screen's snooze and dismiss buttons.
 */
package com.pelsalor.motivation

import android.app.AlarmManager
import android.app.Notification
import android.media.MediaPlayer
import android.net.Uri
import android.os.Vibrator
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelsalor.motivation.activity.AlarmActivity
import com.pelsalor.motivation.activity.MainActivity
import com.pelsalor.motivation.adapter.RowHolder
import com.pelsalor.motivation.receivers.AlarmReceiver
import com.pelsalor.motivation.services.ForegroundAlarmService
import com.pelsalor.motivation.services.TimerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.util.Calendar

class RingingTest : AppTest() {
    private val alarmManager get() = app.getSystemService(AlarmManager::class.java)
    /**
     * The intent inside the PendingIntent that the alarm was scheduled with.
     */
    private fun ScheduledAlarm.intent() = shadowOf(operation).savedIntent

    private fun switchOfFirstRow(main: MainActivity): Boolean {
        idle()
        val list = main.findViewById<RecyclerView>(R.id.rvAlarms)
        // The first row's switch; the first test expects it to follow alarm 0, the one-time alarm.
        return (list.findViewHolderForAdapterPosition(0) as RowHolder).enable.isChecked
    }

    @Test
    fun ringingShowsNotificationPlaysSoundVibratesTurnsOneTimeOffSetsRepeatingAgainAndRefreshesList() {
        val players = mutableListOf<MediaPlayer>()
        // Records every MediaPlayer that is created, so the one playing the alarm sound can be
        // checked at the end.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        val once = app.getAlarm(0)!!.apply { name = "Wake up"; setEnabled(app, alarmManager, true) }
        val weekly = app.getAlarm(1)!!.apply { setDayEnabled(Calendar.MONDAY, true); isVibrate = false; setEnabled(app, alarmManager, true) }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(switchOfFirstRow(main))

        // The system fires both alarm clocks.
        val shadowAlarms = shadowOf(alarmManager)
        // Firing turns the one-time alarm off, and the weekly alarm is set again for its next day,
        // which leaves exactly one scheduled alarm.
        shadowAlarms.scheduledAlarms.forEach { shadowAlarms.fireAlarm(it) }
        idle()

        assertFalse(once.isEnabled)
        assertFalse(switchOfFirstRow(main))
        val again = shadowAlarms.scheduledAlarms.single()
        assertEquals(1, again.intent().getIntExtra("EXTRA_ALARM_ID", -1))
        assertNotNull(again.alarmClockInfo)
        assertEquals(weekly.getNext()!!.timeInMillis, again.triggerAtTime)

        // generateSequence stops at the first null, so this drains every recorded service start.
        val started = generateSequence { shadowOf(app).nextStartedService }.toList()
        assertTrue(started.all { it.component!!.className == ForegroundAlarmService::class.java.name })
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        val still = started.single { it.getIntExtra("EXTRA_ALARM_ID", -1) == 1 }
        // Alarm 1 is started first and checked for no vibration, since its vibration is off;
        // starting alarm 0 afterwards shows the vibrator turning on only for that alarm.
        Robolectric.buildService(ForegroundAlarmService::class.java, still).create().startCommand(0, 1)
        idle()
        assertFalse(vibrator.isVibrating)
        val intent = started.single { it.getIntExtra("EXTRA_ALARM_ID", -1) == 0 }
        val service = Robolectric.buildService(ForegroundAlarmService::class.java, intent).create().startCommand(0, 1).get()
        idle()
        assertTrue(vibrator.isVibrating)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Wake up", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(listOf("Snooze", "Dismiss"), notification.actions.map { it.title.toString() })
        val player = players.last()
        assertTrue(player.isPlaying)
        // The player must have been given the alarm's own sound URI as its data source.
        assertEquals(DataSource.toDataSource(app, Uri.parse(once.sound!!.url)), shadowOf(player).dataSource)
    }

    @Test
    fun ringingScreenShowsNameSnoozesOrDismisses() {
        app.getAlarm(0)!!.name = "Wake up"
        val snoozing = Robolectric.buildActivity(AlarmActivity::class.java, AlarmActivity.createDirectIntent(app, 0)).setup().get()
        assertEquals("Wake up", snoozing.findViewById<TextView>(R.id.tvAlarmName).text.toString())

        snoozing.findViewById<Button>(R.id.alert_button_snooze).performClick()
        // Snoozing schedules an alarm clock back to AlarmReceiver for the same alarm, marked as a
        // snooze. It also adds a timer, starts the timer service, stops the ringing service and
        // finishes the screen.
        val snooze = shadowOf(alarmManager).scheduledAlarms.single { it.alarmClockInfo != null }.intent()
        assertEquals(AlarmReceiver::class.java.name, snooze.component!!.className)
        assertEquals(0, snooze.getIntExtra("EXTRA_ALARM_ID", -1))
        assertTrue(snooze.getBooleanExtra("EXTRA_ALARM_SNOOZE", false))
        assertEquals(0, app.timers.single().alarmId)
        assertEquals(TimerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(ForegroundAlarmService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(snoozing.isFinishing)

        val dismissing = Robolectric.buildActivity(AlarmActivity::class.java, AlarmActivity.createDirectIntent(app, 1)).setup().get()
        dismissing.findViewById<Button>(R.id.alert_button_dismiss).performClick()
        assertEquals(ForegroundAlarmService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(dismissing.isFinishing)
        // Dismissing adds no timer, so only the snooze timer remains.
        assertEquals(1, app.timers.size)
    }
}
