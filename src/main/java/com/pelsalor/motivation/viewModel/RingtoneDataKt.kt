/*
 * Names the ringtones collection and its field keys, and maps ringtone names to bundled raw
 * sounds; RingtoneData uses a matching resource, else the downloaded file for soundData or
 * jingle_1 for resId.
 */
@file:JvmName("RingtoneDataKt")

package com.pelsalor.motivation.viewModel

import com.pelsalor.motivation.R

const val RINGTONES_COLLECTION = "ringtones"
const val _FIELD_ID = "id"
const val RT_FIELD_NAME = "name"
const val RT_FIELD_IS_ARCHIVED = "isArchived"
const val RT_FIELD_URL = "url"
const val RT_FIELD_FILE_NAME = "fileName"
const val RT_FIELD_VOTES = "votes"
const val RT_FIELD_PRICE = "price"

/**
 * Lookup is exact: "JINGL 3" gives R.raw.jingle_3, but "Jingl 3" finds nothing.
 */
val ringtoneResIds = mapOf(
    "JINGL 1" to R.raw.jingle_1,
    "JINGL 2" to R.raw.jingle_2,
    "JINGL 3" to R.raw.jingle_3,
    "JINGL 4" to R.raw.jingle_4,
    "JINGL 5" to R.raw.jingle_5,
    "JINGL 6" to R.raw.jingle_6,
    "JINGL 7" to R.raw.jingle_7,
    "JINGL 8" to R.raw.jingle_8,
    "JINGL 9" to R.raw.jingle_9,
    "JINGL 10" to R.raw.jingle_10,
    "JINGL 11" to R.raw.jingle_11,
    "JINGL 12" to R.raw.jingle_12,
    "JINGL 13" to R.raw.jingle_13,
    "JINGL 14" to R.raw.jingle_14,
    "JINGL 15" to R.raw.jingle_15,
    "JINGL 16" to R.raw.jingle_16,
    "JINGL 17" to R.raw.jingle_17,
    "JINGL 18" to R.raw.jingle_18,
    "JINGL 19" to R.raw.jingle_19,
    "JINGL 20" to R.raw.jingle_20,
)
