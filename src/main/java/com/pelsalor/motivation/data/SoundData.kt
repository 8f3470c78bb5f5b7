package com.pelsalor.motivation.data

import android.net.Uri

/**
 * A sound by name and url; stored in Prefs as "name:AlarmSoundData:url" (the url holds colons).
 */
class SoundData(val name: String, val url: String) {
    val uri: Uri = Uri.parse(url)

    override fun toString() = "$name$SEPARATOR$url"

    companion object {
        private const val SEPARATOR = ":AlarmSoundData:"

        /**
         * Null for an empty or unreadable string.
         */
        fun fromString(stored: String): SoundData? {
            val at = stored.indexOf(SEPARATOR)
            if (at == -1) return null
            return SoundData(stored.substring(0, at), stored.substring(at + SEPARATOR.length))
        }
    }
}
