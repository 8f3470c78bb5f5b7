/*
 * Checks that a fresh install holds two disabled sample alarms, at 7:30 and 9:00. It then snoozes
 * the second alarm and checks that a restarted app reloads both alarms and a running timer for
 * that alarm.
 */
package com.pelsalor.motivation

import com.pelsalor.motivation.app.RingApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

class FirstLaunchTest : AppTest() {
    @Test
    fun firstLaunchMakesTwoSampleAlarmsAndARestartReloadsThemAndTheRunningTimer() {
        fun shown(app: RingApp) = app.getAllAlarms().map {
            "${it.time[Calendar.HOUR_OF_DAY]}:%02d ${it.name} ${it.isEnabled}".format(it.time[Calendar.MINUTE])
        }
        assertEquals(listOf("7:30 Alarm false", "9:00 Alarm false"), shown(app))
        app.setSnoozeAlarm(app.getAlarm(1)!!)

        val restarted = restartApp()
        assertEquals(listOf("7:30 Alarm false", "9:00 Alarm false"), shown(restarted))
        val timer = restarted.getActiveTimer()!!
        assertEquals(1, timer.alarmId)
        // The remaining time must be positive and at most ten minutes.
        assertTrue(timer.getRemainingMillis() in 1..600_000)
    }
}
