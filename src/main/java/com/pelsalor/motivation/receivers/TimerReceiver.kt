/*
 * Removes one timer when its broadcast arrives, treating EXTRA_TIMER_ID as an index into
 * app.timers. A missing extra means index 0, and indexes past the list end are ignored.
 */
package com.pelsalor.motivation.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pelsalor.motivation.app.EXTRA_TIMER_ID
import com.pelsalor.motivation.app.app

class TimerReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (app.timers.isEmpty()) return
        val index = intent.getIntExtra(EXTRA_TIMER_ID, 0)
        if (index < app.timers.size) {
            val timer = app.timers[index]
            app.removeTimer(timer)
        }
    }
}
