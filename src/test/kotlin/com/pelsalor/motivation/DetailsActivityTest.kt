/*
 * Drives the alarm edit screen through its buttons and dialogs and checks what reaches storage.
 * Each test opens the screen for an alarm id passed as an intent extra, makes changes, and leaves
 * by save, back, cancel or remove. Most tests then read the alarms from restartApp, a new RingApp
 * built on the same stored data, so the assertions check what was persisted rather than what is
 * held in memory; the recreate test reads the running app instead. Choice dialogs are looked up by
 * fragment tag only after the main looper is idled, because showing them is posted.
 */
package com.pelsalor.motivation

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.TimePicker
import androidx.fragment.app.DialogFragment
import com.pelsalor.motivation.activity.DetailsActivity
import com.pelsalor.motivation.app.alarmManager
import com.pelsalor.motivation.dialogs.MultipleChoiceDialogFragment
import com.pelsalor.motivation.dialogs.SingleChoiceDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

class DetailsActivityTest : AppTest() {
    private fun open(id: Int): DetailsActivity = Robolectric.buildActivity(DetailsActivity::class.java,
        Intent(app, DetailsActivity::class.java).putExtra("EXTRA_ALARM_ID", id)).setup().get()

    private fun DetailsActivity.click(id: Int) = findViewById<View>(id).performClick()

    private inline fun <reified F : DialogFragment> DetailsActivity.dialog(tag: String): View {
        // Showing a dialog fragment is committed on the main looper, so the dialog can only be
        // found after idling; the cast fails if the tag holds a fragment of another type.
        idle()
        return (supportFragmentManager.findFragmentByTag(tag) as F).requireView()
    }

    /** Days Monday and Friday through the check boxes, snooze 20 minutes through the radio buttons, vibration off. */
    private fun DetailsActivity.pickDaysSnoozeVibration() {
        click(R.id.bDays)
        dialog<MultipleChoiceDialogFragment>("repeat").run {
            val boxes = findViewById<LinearLayout>(R.id.choicesContainer)
            // Boxes 0 and 4 are Monday and Friday, as the day text asserted below shows.
            boxes.getChildAt(0).performClick(); boxes.getChildAt(4).performClick()
            findViewById<View>(R.id.bOk).performClick()
        }
        click(R.id.bSnooze)
        dialog<SingleChoiceDialogFragment>("test").run {
            // Radio button 3 is the 20-minute snooze, as the snooze text asserted below shows.
            findViewById<RadioGroup>(R.id.radioGroup).getChildAt(3).performClick()
            findViewById<View>(R.id.bOk).performClick()
        }
        // Vibration is on for a new alarm, as the cancel test shows, so one click turns it off.
        click(R.id.cbVibration)
        idle()
        assertEquals("Mon, Fri", findViewById<TextView>(R.id.tvDays).text.toString())
        assertEquals("20 minutes", findViewById<TextView>(R.id.tvSnooze).text.toString())
    }

    @Test
    fun saveStoresEveryFieldAndTurnsTheAlarmOn() {
        val details = open(0)
        details.findViewById<TimePicker>(R.id.time_picker).apply { hour = 20; minute = 45 }
        details.findViewById<EditText>(R.id.etAlarmName).setText("Work")
        details.findViewById<SeekBar>(R.id.sbAlarmVolume).progress = 40
        details.pickDaysSnoozeVibration()
        details.click(R.id.bSave)
        assertTrue(details.isFinishing)

        val a = restartApp().getAlarm(0)!!
        // A volume progress of 40 is stored as 0.4f, and saving also turns the alarm on.
        assertEquals(listOf(20, 45, "Work", 0.4f, "Mon, Fri", 20L, false, true),
            listOf(a.time[Calendar.HOUR_OF_DAY], a.time[Calendar.MINUTE], a.name, a.volume, a.daysString, a.snoozeMinutes, a.isVibrate, a.isEnabled))
        // The system alarm clock must be set for the saved 20:45.
        val next = Calendar.getInstance().apply { timeInMillis = app.alarmManager.nextAlarmClock.triggerTime }
        assertEquals(20 to 45, next[Calendar.HOUR_OF_DAY] to next[Calendar.MINUTE])
    }

    @Test
    fun dayAndSnoozeChoicesStillApplyAfterTheScreenIsRecreated() {
        val screen = Robolectric.buildActivity(DetailsActivity::class.java,
            Intent(app, DetailsActivity::class.java).putExtra("EXTRA_ALARM_ID", 0)).setup()
        screen.get().click(R.id.bDays)
        idle()
        screen.recreate()
        // No OK is pressed on the restored days dialog, yet Monday is still expected on screen and
        // in the alarm after the snooze dialog's OK.
        screen.get().dialog<MultipleChoiceDialogFragment>("repeat").findViewById<LinearLayout>(R.id.choicesContainer).getChildAt(0).performClick()
        screen.get().click(R.id.bSnooze)
        idle()
        screen.recreate()
        screen.get().dialog<SingleChoiceDialogFragment>("test").run {
            findViewById<RadioGroup>(R.id.radioGroup).getChildAt(3).performClick()
            findViewById<View>(R.id.bOk).performClick()
        }
        assertEquals("Mon" to "20 minutes", screen.get().run {
            findViewById<TextView>(R.id.tvDays).text.toString() to findViewById<TextView>(R.id.tvSnooze).text.toString()
        })
        assertEquals("Mon" to 20L, app.getAlarm(0)!!.run { daysString to snoozeMinutes })
    }

    @Test
    fun backStoresTheEditsAndKeepsOnOrOffAsItWas() {
        // Alarm 1 is turned on first and alarm 0 stays off, so leaving by back must keep each
        // alarm's on/off state while storing its new name.
        app.getAlarm(1)!!.setEnabled(app, app.alarmManager, true)
        for (id in 0..1) open(id).run {
            findViewById<EditText>(R.id.etAlarmName).setText("Nap $id")
            click(R.id.ibBack)
            assertTrue(isFinishing)
        }
        val restarted = restartApp()
        assertEquals(listOf("Nap 0" to false, "Nap 1" to true), (0..1).map { restarted.getAlarm(it)!!.run { name to isEnabled } })
    }

    @Test
    fun cancelPutsBackDaysSnoozeAndVibration() {
        val details = open(0)
        details.pickDaysSnoozeVibration()
        details.click(R.id.bCancel)
        assertTrue(details.isFinishing)

        val a = restartApp().getAlarm(0)!!
        // The defaults come back: no days, a 10-minute snooze and vibration on, and the alarm is
        // still off.
        assertEquals(listOf("", 10L, true, false), listOf(a.daysString, a.snoozeMinutes, a.isVibrate, a.isEnabled))
    }

    @Test
    fun removeDeletesTheAlarmAndTheLaterOnesMoveDownOneId() {
        // Adds a third alarm after the two sample alarms, enabled on Sundays.
        app.newAlarm().apply {
            setTime(app, app.alarmManager, time.timeInMillis); name = "Late"; setDayEnabled(Calendar.SUNDAY, true)
            setEnabled(app, app.alarmManager, true)
        }
        val details = open(0)
        details.click(R.id.ibRemoveAlarm)
        assertTrue(details.isFinishing)

        // The only scheduled alarm left is the former third alarm, and its intent now carries id
        // 1.
        val ring = shadowOf(shadowOf(app.alarmManager).scheduledAlarms.single().operation).savedIntent
        assertEquals(1, ring.getIntExtra("EXTRA_ALARM_ID", -1))
        val restarted = restartApp()
        assertEquals(listOf("Alarm" to "", "Late" to "Sun"), restarted.getAllAlarms().sortedBy { it.id }.map { it.name to it.daysString })
        assertTrue(restarted.getAlarm(1)!!.isEnabled)
        assertFalse(restarted.getAlarm(0)!!.isEnabled)
    }
}
