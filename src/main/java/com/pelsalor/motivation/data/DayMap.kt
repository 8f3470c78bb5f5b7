package com.pelsalor.motivation.data

import java.util.Calendar

/**
 * The Calendar day of each position of the days dialog, Monday first; Prefs keys days by position.
 */
val DAY_MAP = intArrayOf(
    Calendar.MONDAY,
    Calendar.TUESDAY,
    Calendar.WEDNESDAY,
    Calendar.THURSDAY,
    Calendar.FRIDAY,
    Calendar.SATURDAY,
    Calendar.SUNDAY
)
