/*
 * Holds constants shared across the app: millisecond time units and extension functions that split
 * a millisecond count into clock fields, coin amounts, intent extra keys and actions, request
 * codes, and notification channel and ID values. It also defines Context shortcuts for the alarm
 * and notification system services.
 */
package com.pelsalor.motivation.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context

const val SECOND_MS = 1000L
const val MINUTE_MS = SECOND_MS * 60
const val HOUR_MS = MINUTE_MS * 60
/**
 * hours() is not wrapped at 24, while minutes() and seconds() keep only the remainder. For
 * example, 3_725_000 ms gives 1 h, 2 min and 5 s, and integer division drops any leftover
 * milliseconds.
 */
fun Long.hours() : Long = this / SECOND_MS / 60 / 60
fun Long.minutes() : Long = this / SECOND_MS / 60 % 60
fun Long.seconds() : Long = this / SECOND_MS % 60

const val TAGG = "bla"
const val COINS_START_VALUE = 50
const val COINS_FOR_REWARDED = 3
const val COINS_FOR_TIMED_REWARDED = 10
const val COINS_FOR_SURVEY = 10
/**
 * Equals 24 * HOUR_MS, written out as a literal.
 */
const val TIMED_REWARDED_DELAY_MS = 86_400_000L // 24 hours
const val FOLDER_RINGTONES = "ringtones"
const val CLICKS_BETWEEN_INTERS = 4

const val RC_ALARM_DETAILS = 101
const val RC_SETTINGS = 102
const val RC_MAIN_ACTIVITY = 103
const val EXTRA_TIMER = "EXTRA_TIMER"
const val EXTRA_IS_NEW = "EXTRA_IS_NEW"
const val EK_RINGTONE_PRICE = "ringtone_price"
const val EK_RINGTONE_ID = "ringtone_id"

const val DONATE1_COUNT = 1
const val DONATE5_COUNT = 5
const val DONATE10_COUNT = 10
const val DONATE25_COUNT = 25
const val DONATE50_COUNT = 50
const val DONATE100_COUNT = 100

const val NOTIFICATION_CHANNEL_TIMERS = "snoozers"
const val TIMER_UPDATE_PERIOD_MS = 1_000L

/**
 * Both getters cast the system service result straight to a non-null type, so a null result would
 * make the cast throw.
 */
val Context.alarmManager: AlarmManager
    get() = getSystemService(Context.ALARM_SERVICE) as AlarmManager
val Context.notificationManager: NotificationManager
    get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

const val EXTRA_ALARM_ID = "EXTRA_ALARM_ID"
const val ACTION_RING_ALARM = "set_alarm"
const val EXTRA_ALARM_SNOOZE = "EXTRA_ALARM_SNOOZE"
const val EXTRA_TIMER_ID = "EXTRA_TIMER_ID"
const val EXTRA_SHOULD_PLAY_ALARM_SOUND = "EXTRA_SHOULD_PLAY_ALARM_SOUND"
const val ALARM_CHANNEL_ID = "alarms"
const val ALARM_NOTIFICATION_REQUEST_CODE = 3006
const val ALARM_NOTIFICATION_ID = 3007

const val ACTION_STOP_ALARM = "stop_alarm"
const val ACTION_SNOOZE_ALARM = "snooze_alarm"
