// Stand-in for the Google Mobile Ads SDK's UnifiedNativeAd: a loaded native ad (none is ever loaded here).
package com.google.android.gms.ads.formats

abstract class UnifiedNativeAd {
    abstract val headline: String?

    interface OnUnifiedNativeAdLoadedListener {
        fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd)
    }
}
