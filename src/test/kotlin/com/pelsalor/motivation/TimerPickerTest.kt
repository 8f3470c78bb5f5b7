/*
 * Checks that TimerPickerDialogFragment opens at the given time, with 0 opening at 15 minutes, and
 * reports the picked time in milliseconds through its Callback.
 */
package com.pelsalor.motivation

import android.view.View
import android.widget.NumberPicker
import com.pelsalor.motivation.activity.MainActivity
import com.pelsalor.motivation.dialogs.TimerPickerDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class TimerPickerTest : AppTest() {
    @Test
    fun pickerOpensAtTheTimeGivenOrAtFifteenMinutesForZeroAndReturnsThePickedMillis() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val picked = mutableListOf<Long>()
        // 5_400_000 ms opens at 1 h 30 min, and 0 opens at 0 h 15 min.
        for ((given, opens) in listOf(5_400_000L to (1 to 30), 0L to (0 to 15))) {
            TimerPickerDialogFragment.newInstance(given, object : TimerPickerDialogFragment.Callback {
                override fun onCountdownTimePicked(ms: Long) { picked += ms }
            }).show(main.supportFragmentManager, "timer")
            idle()
            val v = main.supportFragmentManager.findFragmentByTag("timer")!!.requireView()
            val hours = v.findViewById<NumberPicker>(R.id.npHours)
            val minutes = v.findViewById<NumberPicker>(R.id.npMinutes)
            assertEquals(opens, hours.value to minutes.value)
            // Only the first case is changed, to 2:05, which gives 7_500_000 ms.
            if (given != 0L) { hours.value = 2; minutes.value = 5 }
            v.findViewById<View>(R.id.bOk).performClick()
            idle()
        }
        // The second case is confirmed as left, so it reports the default 900_000 ms.
        assertEquals(listOf(2 * 3_600_000L + 5 * 60_000L, 15 * 60_000L), picked)
    }
}
