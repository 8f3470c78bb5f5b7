package com.pelsalor.motivation.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Hands the local alarm-state broadcasts (ring, snooze, stop) on to its callback.
 */
class AlarmStateBroadcastReceiver(private val callback: Callback) : BroadcastReceiver() {

    interface Callback {
        fun onAlarmStateChanged()
    }

    override fun onReceive(context: Context, intent: Intent) {
        callback.onAlarmStateChanged()
    }
}
