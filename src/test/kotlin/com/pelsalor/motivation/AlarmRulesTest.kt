/*
 * Robolectric tests of AlarmData's rules on the app's stored alarms. They cover the next ring for
 * one-time and weekly alarms, the registration made on enable, and settings and sound surviving a
 * restart. They also check renumbering after a removal, the closest enabled alarm, and the
 * formatting helpers at their edges.
 */
package com.pelsalor.motivation

import android.app.AlarmManager
import com.pelsalor.motivation.data.AlarmData
import com.pelsalor.motivation.data.SoundData
import com.pelsalor.motivation.receivers.AlarmReceiver
import com.pelsalor.motivation.util.FormatUtils
import com.pelsalor.motivation.util.formatCounts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.Calendar.HOUR_OF_DAY
import java.util.Calendar.MINUTE
import java.util.Calendar.MONDAY
import java.util.Calendar.WEDNESDAY

class AlarmRulesTest : AppTest() {
    private val alarmManager get() = app.getSystemService(AlarmManager::class.java)

    /** Now moved by [minutes], on the minute. */
    private fun inMinutes(minutes: Int) = Calendar.getInstance().apply {
        add(MINUTE, minutes); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }

    /**
     * Days are set Wednesday first, so the test shows daysString follows DAY_MAP order and not the
     * order of the calls.
     */
    private fun mondayAndWednesdayAt645(alarm: AlarmData) = alarm.apply {
        setDayEnabled(WEDNESDAY, true)
        setDayEnabled(MONDAY, true)
        setTime(app, alarmManager, Calendar.getInstance().apply { set(HOUR_OF_DAY, 6); set(MINUTE, 45) }.timeInMillis)
    }

    @Test
    fun nextRingOfOneTimeAndRepeatingAlarmsAndTheDaysShown() {
        val alarm = app.getAlarm(0)!!
        // Alarm 0 has no days on at first, so its days text is empty.
        assertEquals("", alarm.daysString)
        val later = inMinutes(60)
        alarm.setTime(app, alarmManager, later.timeInMillis)
        assertEquals(later.timeInMillis, alarm.getNext()!!.timeInMillis)
        val earlier = inMinutes(-60)
        alarm.setTime(app, alarmManager, earlier.timeInMillis)
        // A time an hour past today rolls over to the same time tomorrow.
        assertEquals(earlier.apply { add(Calendar.DAY_OF_YEAR, 1) }.timeInMillis, alarm.getNext()!!.timeInMillis)

        mondayAndWednesdayAt645(alarm)
        assertEquals("Mon, Wed", alarm.daysString)
        val now = Calendar.getInstance()
        // Repeats getNext's eight-day scan, so the expected ring is right whatever weekday the
        // test runs on.
        val expected = (0..7).map { day ->
            (now.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, day); set(HOUR_OF_DAY, 6); set(MINUTE, 45); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        }.first { !it.before(now) && it[Calendar.DAY_OF_WEEK] in listOf(MONDAY, WEDNESDAY) }
        assertEquals(expected.timeInMillis, alarm.getNext()!!.timeInMillis)

        // Enabling, then setting the time again, leaves one alarm clock for AlarmReceiver.
        alarm.setEnabled(app, alarmManager, true)
        // setTime on an enabled alarm registers again with request code 0 * 100 + 1 = 1, and the
        // same code replaces the first registration, hence single.
        alarm.setTime(app, alarmManager, alarm.time.timeInMillis)
        val clock = shadowOf(alarmManager).scheduledAlarms.single()
        assertTrue(clock.alarmClockInfo != null)
        assertEquals(expected.timeInMillis, clock.triggerAtTime)
        val ring = shadowOf(clock.operation).savedIntent
        assertEquals(AlarmReceiver::class.java.name, ring.component!!.className)
        assertEquals("set_alarm" to 0, ring.action to ring.getIntExtra("EXTRA_ALARM_ID", -1))
        alarm.setEnabled(app, alarmManager, false)
        assertTrue(shadowOf(alarmManager).scheduledAlarms.isEmpty())
    }

    @Test
    fun alarmSettingsAndSoundReadBackAfterRestart() {
        val fresh = app.newAlarm()
        // A new alarm starts with a stored default sound in the name, separator, url form.
        assertEquals("JINGL 3:AlarmSoundData:android.resource://com.pelsalor.motivation/raw/jingle_3", fresh.sound.toString())
        assertEquals("android.resource://com.pelsalor.motivation/raw/jingle_3", fresh.sound!!.url)

        mondayAndWednesdayAt645(fresh).apply {
            // Colons in both the name and the url survive, because fromString splits at the first
            // separator token and not at a colon.
            sound = SoundData("Bells: loud", "content://media/external/audio/media/42")
            volume = 0.5f
            snoozeMinutes = 5
        }
        // Values are read after restartApp, so they must have been stored and not only held in
        // memory.
        val back = restartApp().getAlarm(fresh.id)!!
        assertEquals("6:45", "${back.time[HOUR_OF_DAY]}:${back.time[MINUTE]}")
        assertEquals("Mon, Wed", back.daysString)
        assertEquals("Bells: loud", back.sound!!.name)
        assertEquals("content://media/external/audio/media/42", back.sound!!.url)
        assertEquals(0.5f, back.volume)
        assertEquals(5L, back.snoozeMinutes)
    }

    @Test
    fun removingFirstOfThreeAlarmsMovesTheOthersDown() {
        app.getAlarm(1)!!.name = "Second"
        app.newAlarm().apply { name = "Third"; setEnabled(app, alarmManager, true) }
        // The later alarms each move down one id, leaving id 2 empty.
        app.removeAlarm(app.getAlarm(0)!!)

        assertEquals(listOf("Second", "Third", null), (0..2).map { app.getAlarm(it)?.name })
        val ring = shadowOf(shadowOf(alarmManager).scheduledAlarms.single().operation).savedIntent
        // The enabled Third alarm, formerly id 2, now rings with id 1, so its registration moved
        // too.
        assertEquals(1, ring.getIntExtra("EXTRA_ALARM_ID", -1))
        val restarted = restartApp()
        assertEquals(listOf("Second", "Third", null), (0..2).map { restarted.getAlarm(it)?.name })
        assertTrue(restarted.getAlarm(1)!!.isEnabled)
    }

    @Test
    fun nextAlarmIsTheClosestEnabledOne() {
        assertNull(app.getNextAlarm())
        val far = app.getAlarm(0)!!.apply { setTime(app, alarmManager, inMinutes(180).timeInMillis) }
        // Alarm 1 stays off although its ring is closest, so getNextAlarm must skip disabled
        // alarms.
        app.getAlarm(1)!!.setTime(app, alarmManager, inMinutes(60).timeInMillis) // closest, but off
        val near = app.newAlarm().apply { setTime(app, alarmManager, inMinutes(120).timeInMillis) }
        listOf(far, near).forEach { it.setEnabled(app, alarmManager, true) }
        assertEquals(near.id, app.getNextAlarm()!!.id)
    }

    @Test
    fun formattingAtBoundaries() {
        // Truncates: 999 ms is under one second and shows as zero.
        assertEquals("0:00:00", FormatUtils.formatMillis(999))
        assertEquals("0:59:59", FormatUtils.formatMillis(3_599_999))
        assertEquals("25:00:00", FormatUtils.formatMillis(90_000_000))
        // formatCounts keeps counts under 1000 as they are and shortens larger ones, down to
        // Long.MIN_VALUE.
        assertEquals(
            listOf("999", "1k", "1.5k", "12k", "-1.5k", "-9.2E"),
            listOf(999L, 1000L, 1500L, 12345L, -1500L, Long.MIN_VALUE).map { formatCounts(it) }
        )
    }
}
