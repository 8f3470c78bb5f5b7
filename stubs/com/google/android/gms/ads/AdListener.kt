// Stand-in for the Google Mobile Ads SDK's AdListener: ad events, all empty by default.
package com.google.android.gms.ads

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdClosed() {}
    open fun onAdOpened() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
}
