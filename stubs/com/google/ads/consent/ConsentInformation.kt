// Stand-in for the Google consent SDK's ConsentInformation: with no consent server the status stays
// UNKNOWN and the location is unknown.
package com.google.ads.consent

import android.content.Context
import android.os.Handler
import android.os.Looper

class ConsentInformation private constructor() {
    val consentStatus: ConsentStatus get() = ConsentStatus.UNKNOWN

    /** The location is never known, so this is always true. */
    val isRequestLocationInEeaOrUnknown: Boolean get() = true

    /** Answers onConsentInfoUpdated(UNKNOWN), posted on the main looper. */
    fun requestConsentInfoUpdate(publisherIds: Array<String>, listener: ConsentInfoUpdateListener) {
        Handler(Looper.getMainLooper()).post { listener.onConsentInfoUpdated(consentStatus) }
    }

    companion object {
        private val instance = ConsentInformation()

        @JvmStatic
        fun getInstance(context: Context): ConsentInformation = instance
    }
}
