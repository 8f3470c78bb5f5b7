/*
 * Robolectric tests of MainActivity's alarm list. They check row order and contents, the add
 * button opening a new alarm in DetailsActivity, and the row switch scheduling and cancelling the
 * ring. The app starts with two alarms, ids 0 and 1 at 7:30 and 9:00, as the expected rows show.
 */
package com.pelsalor.motivation

import android.content.Intent
import android.view.View
import android.view.View.MeasureSpec
import androidx.recyclerview.widget.RecyclerView
import com.pelsalor.motivation.activity.DetailsActivity
import com.pelsalor.motivation.activity.MainActivity
import com.pelsalor.motivation.adapter.RowHolder
import com.pelsalor.motivation.app.alarmManager
import com.pelsalor.motivation.receivers.AlarmReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

class AlarmListTest : AppTest() {
    /**
     * Seconds and millis stay those of now; only the hour and minute matter to the list.
     */
    private fun at(h: Int, m: Int) =
        Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, m) }.timeInMillis

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    /** The list's rows as laid out on a tall screen; a row that is not an alarm shows as "native". */
    private fun rows(a: MainActivity): List<RowHolder?> {
        val list = a.findViewById<RecyclerView>(R.id.rvAlarms)
        // Measuring and laying out at 1080 by 6000 px makes the RecyclerView bind every row, which
        // it would not do without a real screen.
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(6000, MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 6000)
        return (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) as? RowHolder }
    }

    @Test
    fun listShowsAlarmsSortedWithTimeDaysLabelAndSwitchAndNoNativeRowWhenNoAdFills() {
        // Alarms are made out of time order and one label is emptied, so the test checks sorting,
        // the hidden label, and days shown only on the repeating alarm.
        app.newAlarm().apply {
            setTime(app, app.alarmManager, at(9, 15)); name = "Gym"
            setDayEnabled(Calendar.MONDAY, true); setDayEnabled(Calendar.FRIDAY, true)
            setEnabled(app, app.alarmManager, true)
        }
        app.newAlarm().apply { setTime(app, app.alarmManager, at(6, 5)); name = "" }
        app.newAlarm().apply { setTime(app, app.alarmManager, at(9, 5)) }

        val shown = rows(launch()).map { h ->
            h?.run { "${digitalClock.text}|${daysOfWeek.text}|${if (label.visibility == View.VISIBLE) label.text else "-"}|${enable.isChecked}" } ?: "native"
        }
        // Rows are sorted by time, alarms whose name was not set show "Alarm", the empty name
        // hides the label, and only the switched-on alarm is checked.
        assertEquals(listOf("6:05 AM||-|false", "7:30 AM||Alarm|false", "9:00 AM||Alarm|false",
            "9:05 AM||Alarm|false", "9:15 AM|Mon, Fri|Gym|true"), shown)
    }

    @Test
    fun fabAddsAnOffAlarmAtNowAndOpensItAsNewWhereCancelDeletesIt() {
        val main = launch()
        main.findViewById<View>(R.id.fab).performClick()
        val now = Calendar.getInstance()
        // The new alarm gets id 2 because ids 0 and 1 already exist.
        val added = app.getAlarm(2)!!
        assertEquals(now[Calendar.HOUR_OF_DAY] to now[Calendar.MINUTE], added.time[Calendar.HOUR_OF_DAY] to added.time[Calendar.MINUTE])
        assertFalse(added.isEnabled)
        val started = shadowOf(main).nextStartedActivity
        assertEquals(DetailsActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("EXTRA_IS_NEW", false))
        assertEquals(2, started.getIntExtra("EXTRA_ALARM_ID", -1))

        val details = Robolectric.buildActivity(DetailsActivity::class.java, started).setup().get()
        details.findViewById<View>(R.id.bCancel).performClick()
        assertTrue(details.isFinishing)
        // The restart reloads from Prefs, which shows that cancel removed id 2 from storage and
        // not just from the screen.
        assertEquals(listOf(0, 1), restartApp().getAllAlarms().map { it.id })
    }

    @Test
    fun toggleOnSetsAlarmClockAndShowsCountdownAndOffCancelsAndHidesIt() {
        val main = launch()
        val timer = main.findViewById<View>(R.id.tvTimer)
        assertEquals(View.GONE, timer.visibility)
        // Sorting puts 7:30 (id 0) first, so index 1 is the 9:00 alarm.
        val row = rows(main)[1]!!  // 9:00, id 1
        row.enable.performClick()

        val alarm = shadowOf(app.alarmManager).scheduledAlarms.single()
        assertEquals(app.getAlarm(1)!!.getNext()!!.timeInMillis, alarm.triggerAtTime)
        // AlarmManager reports this registration as the next alarm clock, so it was set as one.
        assertEquals(alarm.triggerAtTime, app.alarmManager.nextAlarmClock.triggerTime)
        val ring: Intent = shadowOf(alarm.operation).savedIntent
        assertEquals("set_alarm", ring.action)
        assertEquals(AlarmReceiver::class.java.name, ring.component!!.className)
        assertEquals(1, ring.getIntExtra("EXTRA_ALARM_ID", -1))
        assertEquals(View.VISIBLE, timer.visibility)

        row.enable.performClick()
        // Switching off cancels the same pending intent, leaving nothing scheduled.
        assertTrue(shadowOf(app.alarmManager).scheduledAlarms.isEmpty())
        assertEquals(View.GONE, timer.visibility)
        assertFalse(restartApp().getAlarm(1)!!.isEnabled)
    }
}
