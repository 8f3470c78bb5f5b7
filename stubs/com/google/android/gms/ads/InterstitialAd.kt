// Stand-in for the Google Mobile Ads SDK's InterstitialAd: never loads; every load ends in a posted "no fill".
package com.google.android.gms.ads

import android.content.Context

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null

    val isLoaded: Boolean get() = false
    var isLoading: Boolean = false
        private set

    fun loadAd(request: AdRequest) {
        isLoading = true
        NoFill.post {
            isLoading = false
            adListener?.onAdFailedToLoad(NoFill.ERROR_CODE_NO_FILL)
        }
    }

    /** Nothing is ever loaded, so nothing is shown. */
    fun show() {}
}
