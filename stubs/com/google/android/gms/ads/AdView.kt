// Stand-in for the Google Mobile Ads SDK's AdView: an empty banner view; no ad ever fills.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var adUnitId: String? = null
    var adSize: AdSize? = null

    /** No ad fills, and the banner has no listener to tell, so it just stays empty. */
    fun loadAd(request: AdRequest) {}

    fun resume() {}
    fun pause() {}
    fun destroy() {}
}
