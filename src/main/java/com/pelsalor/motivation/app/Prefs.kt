/*
 * Wraps one private SharedPreferences file as typed properties and per-item getters and setters.
 * These cover app flags, alarm and timer settings, ringtone vote and purchase markers, and ad
 * counters. Every write goes through a small helper that opens an editor and calls apply(), so
 * reads in the same process see the new value at once while the disk write happens later. Per-item
 * settings are keyed by a fixed prefix plus the numeric id, and removeAlarm and removeTimer clear
 * those keys in one batched edit. Only lastTimedRewarded is cached in a field; every other
 * accessor reads storage on each access.
 */
package com.pelsalor.motivation.app

import android.content.Context
import android.content.SharedPreferences

/**
 * Every instance opens the same named file, so separate Prefs objects share stored values, but
 * each keeps its own cached lastTimedRewarded.
 */
class Prefs(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS_FILENAME = "shared_prefs"

        private const val IS_FIRST_LAUNCH = "is_first_launch"
        private const val IS_FIRST_LAUNCH_V2104 = "is_first_launch_v2104"
        private const val ARE_ADS_OFF = "ads_off"
        private const val ADS_CONSENTED = "ads_consent_given"
        private const val IS_REQUEST_IN_EEA = "isRequestLocationInEeaOrUnknown"
        private const val VOTED_ = "voted_"
        private const val BOUGHT_ = "bought_"
        private const val LAST_REWARDED = "last_rewarded"
        private const val SHOULD_SHOW_OPTIMIZATION_HINT = "optimization_hint"
        private const val NEVER_SHOW_OPTIMIZATION_HINT = "never_show_optimization_hint"
        private const val ALARM_LENGTH = "ALARM_LENGTH"

        private const val ALARM_NAME = "ALARM_NAME_"
        private const val ALARM_SOUND = "ALARM_SOUND_"
        private const val ALARM_TIME = "ALARM_TIME_"
        private const val ALARM_ENABLED = "ALARM_ENABLED_"
        private const val ALARM_VIBRATE = "ALARM_VIBRATE_"
        private const val ALARM_VOLUME = "ALARM_VOLUME_"
        private const val ALARM_SNOOZE_MINUTES = "ALARM_SNOOZE_MINUTES_"

        // Public so callers can use the same fallback that getAlarmSnoozeMinutes returns for an
        // alarm with no stored value.
        const val DEFAULT_SNOOZE_MINUTES = 10L

        private const val DETAILS_OPENED_COUNTER = "DETAILS_OPENED_COUNTER"
        private const val SETTINGS_OPENED_COUNTER = "SETTINGS_OPENED_COUNTER"
        private const val LAST_SHOWN_AFTER_SETTINGS_COUNTER = "LAST_SHOWN_AFTER_SETTINGS_COUNTER"
        private const val SWITCH_TOGGLED_KEY = "switch_toggled"

        private const val TIMER_LENGTH = "TIMER_LENGTH"
        private const val TIMER_DURATION = "timer_duration_ms_"
        private const val TIMER_END_TIME = "TIMER_END_TIME_"
        private const val TIMER_VIBRATE = "TIMER_VIBRATE"
        private const val TIMER_SOUND = "TIMER_SOUND_"
        private const val TIMER_ALARM_ID = "TIMER_ALARM_ID_"
        private const val DEFAULT_ALARM_RINGTONE = "DEFAULT_ALARM_RINGTONE"

        // Prefixed to a permission string, giving one stored flag per permission.
        private const val KEY_NEVER_SHOW_AGAIN = "never_show_again_"
    }

    /**
     * apply() updates the in-memory map immediately and writes to disk in the background without
     * reporting a result; all put helpers below follow this pattern.
     */
    private fun putBoolean(key: String, bool: Boolean) {
        prefs.edit().putBoolean(key, bool).apply()
    }

    private fun getBoolean(key: String, defValue: Boolean = false) = prefs.getBoolean(key, defValue)

    private fun putLong(key: String, longVal: Long) {
        prefs.edit().putLong(key, longVal).apply()
    }

    private fun getLong(key: String, defValue: Long = 0L) = prefs.getLong(key, defValue)

    private fun putFloat(key: String, value: Float) {
        prefs.edit().putFloat(key, value).apply()
    }

    private fun getFloat(key: String, defValue: Float = 0f) = prefs.getFloat(key, defValue)

    private fun getInt(key: String, defValue: Int = 0) = prefs.getInt(key, defValue)

    private fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    /**
     * Never returns null: a missing key yields defValue, and the elvis covers the nullable
     * platform return type.
     */
    private fun getString(key: String, defValue: String = "") = prefs.getString(key, defValue) ?: ""

    private fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    /**
     * Defaults to true, so a fresh install reads as a first launch until false is stored.
     */
    var isFirstLaunch: Boolean
        get() = getBoolean(IS_FIRST_LAUNCH, true)
        set(value) = putBoolean(IS_FIRST_LAUNCH, value)

    var isFirstLaunchV2104: Boolean
        get() = getBoolean(IS_FIRST_LAUNCH_V2104, true)
        set(value) = putBoolean(IS_FIRST_LAUNCH_V2104, value)

    var areAdsOff: Boolean
        get() = getBoolean(ARE_ADS_OFF)
        set(value) = putBoolean(ARE_ADS_OFF, value)

    var adsConsentGiven: Boolean
        get() = getBoolean(ADS_CONSENTED)
        set(value) = putBoolean(ADS_CONSENTED, value)

    var isRequestLocationInEeaOrUnknown: Boolean
        get() = getBoolean(IS_REQUEST_IN_EEA)
        set(value) = putBoolean(IS_REQUEST_IN_EEA, value)

    fun setIsPermissionDeniedForever(permission: String, value: Boolean) {
        putBoolean(KEY_NEVER_SHOW_AGAIN + permission, value)
    }

    fun isPermissionDeniedForever(permission: String): Boolean =
        getBoolean(KEY_NEVER_SHOW_AGAIN + permission)

    // ================================= Voting

    fun voted(ringtoneId: String): Boolean {
        return getBoolean(VOTED_ + ringtoneId)
    }

    /**
     * Reads then writes, flipping the stored flag; a ringtone with no stored vote reads false, so
     * the first call records a vote and the second clears it.
     */
    fun toggleRingtoneVote(ringtoneId: String) {
        if (voted(ringtoneId)) putBoolean(VOTED_ + ringtoneId, false)
        else putBoolean(VOTED_ + ringtoneId, true)
    }

    fun isRingtoneBought(skuId: String): Boolean {
        return getBoolean(BOUGHT_ + skuId)
    }

    fun setRingtoneBought(skuId: String) {
        putBoolean(BOUGHT_ + skuId, true)
    }

    /**
     * Unlike ringtone votes, the key here is the raw question id with no prefix.
     */
    fun setQuestionVoted(questionId: String) {
       putBoolean(questionId, true)
    }

    fun isQuestionVoted(questionId: String) : Boolean = getBoolean(questionId)

    // Cached in memory; read once when Prefs is created
    var lastTimedRewarded: Long = getLong(LAST_REWARDED)
        set(value) {
            // Skips the disk write when the value is unchanged. The getter returns only the cached
            // field, so a value written later through another Prefs instance is not seen here.
            if (field != value) {
                field = value
                putLong(LAST_REWARDED, value)
            }
        }

    var shouldShowOptimizationHintDialog : Boolean
        get() {
            // The never flag overrides the stored flag, so once it is true this returns false
            // whatever else is stored. With nothing stored, the default of true shows the hint.
            if (neverShowOptimizationHintDialog) return false
            return getBoolean(SHOULD_SHOW_OPTIMIZATION_HINT, true)
        }
        set(value) {
            putBoolean(SHOULD_SHOW_OPTIMIZATION_HINT, value)
        }

    var neverShowOptimizationHintDialog : Boolean
        get() = getBoolean(NEVER_SHOW_OPTIMIZATION_HINT)
        set(value) {
            putBoolean(NEVER_SHOW_OPTIMIZATION_HINT, value)
        }

    // ===================================== Alarm Settings

    var alarmsCount: Int
        get() = getInt(ALARM_LENGTH)
        set(value) {
            putInt(ALARM_LENGTH, value)
        }

    var defaultAlarmSound: String
        get() = getString(DEFAULT_ALARM_RINGTONE)
        set(value) {
            putString(DEFAULT_ALARM_RINGTONE, value)
        }

    fun getAlarmName(id: Int) = getString(ALARM_NAME + id)

    fun setAlarmName(id: Int, name: String) {
        putString(ALARM_NAME + id, name)
    }

    fun getAlarmSound(id: Int): String {
        // The default applies twice: once for a missing key and again through ifEmpty for a key
        // saved as an empty string. Both cases fall back to defaultAlarmSound, which is itself
        // empty until it is set.
        val sound = getString(ALARM_SOUND + id, defaultAlarmSound)
        return sound.ifEmpty { defaultAlarmSound }
    }

    fun setAlarmSound(id: Int, sound: String) {
        putString(ALARM_SOUND + id, sound)
    }

    fun getAlarmTime(id: Int) = getLong(ALARM_TIME + id)

    fun setAlarmTime(id: Int, time: Long) {
        putLong(ALARM_TIME + id, time)
    }

    /**
     * An alarm with no stored volume reads as 1f.
     */
    fun getAlarmVolume(id: Int) = getFloat(ALARM_VOLUME + id, 1f)

    fun setAlarmVolume(id: Int, volume: Float) {
        putFloat(ALARM_VOLUME + id, volume)
    }

    fun getAlarmSnoozeMinutes(id: Int) = getLong(ALARM_SNOOZE_MINUTES + id, DEFAULT_SNOOZE_MINUTES)

    fun setAlarmSnoozeMinutes(id: Int, minutes: Long) {
        putLong(ALARM_SNOOZE_MINUTES + id, minutes)
    }

    fun getAlarmEnabled(id: Int) = getBoolean(ALARM_ENABLED + id)

    fun setAlarmEnabled(id: Int, enabled: Boolean) {
        putBoolean(ALARM_ENABLED + id, enabled)
    }

    /**
     * The day key is built inline as alarm_<id>_forDay_<day>, and removeAlarm rebuilds the same
     * pattern, so a change to the format must be made in both places.
     */
    fun getAlarmDayEnabled(id: Int, day: Int) = getBoolean("alarm_${id}_forDay_$day")

    fun setAlarmDayEnabled(id: Int, day: Int, enabled: Boolean) {
        putBoolean("alarm_${id}_forDay_$day", enabled)
    }

    /**
     * Vibration defaults to on for an alarm with no stored value.
     */
    fun getAlarmVibrate(id: Int) = getBoolean(ALARM_VIBRATE + id, true)

    fun setAlarmVibrate(id: Int, enabled: Boolean) {
        putBoolean(ALARM_VIBRATE + id, enabled)
    }

    /**
     * Removes the alarm's keys in one editor with a single apply, so they disappear together.
     * alarmsCount is not changed here.
     */
    fun removeAlarm(id: Int) {
        val edit = prefs.edit()
            .remove(ALARM_NAME + id)
            .remove(ALARM_TIME + id)
            .remove(ALARM_ENABLED + id)
            .remove(ALARM_VIBRATE + id)
            .remove(ALARM_SOUND + id)
            .remove(ALARM_SNOOZE_MINUTES + id)
            .remove(ALARM_VOLUME + id)

        // Only day indexes 0 through 6 are cleared, seven keys in all.
        for (i in 0..6) {
            edit.remove("alarm_${id}_forDay_$i")
        }
        edit.apply()
    }

    // ===================================== Timer Settings

    var timersCount: Int
        get() = getInt(TIMER_LENGTH)
        set(value) {
        putInt(TIMER_LENGTH, value)
    }

    /**
     * Falls back to five minutes (300_000 ms) when no duration is stored. This pair takes a Long
     * id, but a Long concatenates into the same decimal text as an Int, so removeTimer's Int id
     * reaches the same key.
     */
    fun getTimerDuration(id: Long) = getLong(TIMER_DURATION + id, MINUTE_MS * 5)

    fun setTimerDuration(id: Long, duration: Long) {
        putLong(TIMER_DURATION + id, duration)
    }

    fun getTimerEndTime(id: Int) = getLong(TIMER_END_TIME + id)

    fun setTimerEndTime(id: Int, time: Long) {
        putLong(TIMER_END_TIME + id, time)
    }

    /**
     * The key has no separator before the id (e.g. TIMER_VIBRATE3); removeTimer builds the same
     * form. Vibration defaults to on.
     */
    fun getTimerVibrate(id: Int) = getBoolean(TIMER_VIBRATE + id, true)

    fun setTimerVibrate(id: Int, enabled: Boolean) {
        putBoolean(TIMER_VIBRATE + id, enabled)
    }

    fun getTimerSound(id: Int) = getString(TIMER_SOUND + id)

    fun setTimerSound(id: Int, sound: String) {
        putString(TIMER_SOUND + id, sound)
    }

    /**
     * Returns -1 when no alarm id has been stored for this timer.
     */
    fun getTimerAlarmId(timerId: Int) = getInt(TIMER_ALARM_ID + timerId, -1)

    fun setTimerAlarmId(timerId: Int, alarmId: Int) {
        putInt(TIMER_ALARM_ID + timerId, alarmId)
    }

    /**
     * Clears all five per-timer keys in one apply; timersCount is not changed here.
     */
    fun removeTimer(id: Int) {
        val edit = prefs.edit()
            .remove(TIMER_DURATION + id)
            .remove(TIMER_END_TIME + id)
            .remove(TIMER_VIBRATE + id)
            .remove(TIMER_SOUND + id)
            .remove(TIMER_ALARM_ID + id)

        edit.apply()
    }

    /// ////////////////////////// Ads Settings ///////////////////////

    var detailsOpenedCounter: Int
        get() = getInt(DETAILS_OPENED_COUNTER, 0)
        set(value) {
            putInt(DETAILS_OPENED_COUNTER, value)
        }

    var settingsOpenedCounter: Int
        get() = getInt(SETTINGS_OPENED_COUNTER)
        set(value) {
            putInt(SETTINGS_OPENED_COUNTER, value)
        }

    var lastShownAfterSettingsCounter: Int
        get() = getInt(LAST_SHOWN_AFTER_SETTINGS_COUNTER)
        set(value) {
            putInt(LAST_SHOWN_AFTER_SETTINGS_COUNTER, value)
        }

    var switchToggledTimes: Int
        get() = getInt(SWITCH_TOGGLED_KEY)
        set(value) {
            putInt(SWITCH_TOGGLED_KEY, value)
        }

    val shouldShowInterAfterDetails: Boolean
        get() {
            // Each of the three ad checks returns false first when ads are off, whatever the
            // counters hold.
            if (areAdsOff) return false
            // Passes on every fourth count from 8 upward: 8, 12 and 16 pass, but 4 and 10 do not.
            // This property only reads the counter.
            return detailsOpenedCounter >= 8 && detailsOpenedCounter % 4 == 0
        }

    val shouldShowInterAfterSettings: Boolean
        get() {
            if (areAdsOff) return false
            // Storing the current settingsOpenedCounter into lastShownAfterSettingsCounter blocks
            // a second true result at the same count.
            if (settingsOpenedCounter == lastShownAfterSettingsCounter) return false

            // Counts 1 and 4 pass, while 0, 2, 3 and 5 fail. Every count from 6 upward passes,
            // unless the check above matched.
            return settingsOpenedCounter >= 6 || settingsOpenedCounter == 1 || settingsOpenedCounter == 4
        }

    val shouldShowInterAfterAlarmToggle: Boolean
        get() {
            if (areAdsOff) return false
            // True at 3, 6, 9 and so on. The > 0 test excludes zero, which would otherwise pass
            // because 0 % 3 == 0.
            return switchToggledTimes > 0 && switchToggledTimes % 3 == 0
        }
}
