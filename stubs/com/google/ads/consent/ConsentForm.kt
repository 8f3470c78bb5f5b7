// Stand-in for the Google consent SDK's ConsentForm: loads at once and shows nothing; nobody ever
// chooses, so onConsentFormClosed is never called.
package com.google.ads.consent

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.URL

class ConsentForm private constructor(private val listener: ConsentFormListener?) {

    /** Reports onConsentFormLoaded, posted on the main looper. */
    fun load() {
        Handler(Looper.getMainLooper()).post { listener?.onConsentFormLoaded() }
    }

    /** Reports onConsentFormOpened; no form appears. */
    fun show() {
        listener?.onConsentFormOpened()
    }

    class Builder(context: Context, privacyUrl: URL) {
        private var listener: ConsentFormListener? = null

        fun withListener(listener: ConsentFormListener): Builder {
            this.listener = listener
            return this
        }

        fun withPersonalizedAdsOption(): Builder = this
        fun withNonPersonalizedAdsOption(): Builder = this
        fun build(): ConsentForm = ConsentForm(listener)
    }
}
