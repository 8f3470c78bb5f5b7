/*
 * Gives each subclass screen a shared adaptive banner ad. onCreate inflates the subclass's
 * layoutRes, which must contain a FrameLayout with id adBanner. It then either hides that
 * container when ads are off in prefs, or reuses or creates an AdView in it, sizes it and loads a
 * request. The activity's resume, pause and destroy callbacks are then forwarded to the AdView.
 */
package com.pelsalor.motivation.activity

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.pelsalor.motivation.R
import com.pelsalor.motivation.app.prefs

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Read in onCreate before any view exists, so subclasses must return a valid layout by then.
     */
    @get:LayoutRes abstract var layoutRes: Int

    private var adView : AdView? = null
    // Adaptive banner width: the container width, or the screen width if it is not laid out yet
    private val adSize by lazy {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val widthPixels = metrics.widthPixels.toFloat()
        val density = metrics.density
        val view = findViewById<FrameLayout>(R.id.adBanner)
        // Converts the width from pixels to dp, e.g. 1080 px at density 2.75 gives about 392.
        val adWidth = (if (view.width == 0) widthPixels else view.width.toFloat()) / density
        AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth.toInt())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutRes)
        if (prefs.areAdsOff) {
            findViewById<FrameLayout>(R.id.adBanner).visibility = View.GONE
        } else {
            findViewById<FrameLayout>(R.id.adBanner).visibility = View.VISIBLE
            // Reuses an existing first child as the AdView; a child of any other view type makes
            // the cast throw.
            adView = if (findViewById<FrameLayout>(R.id.adBanner).childCount == 0) {
                val view = AdView(this)
                findViewById<FrameLayout>(R.id.adBanner).addView(view)
                view
            } else {
                findViewById<FrameLayout>(R.id.adBanner).getChildAt(0) as AdView
            }
            adView!!.adUnitId = getString(R.string.admob_banner_id)
            adView!!.adSize = adSize
            val adRequestBuilder = AdRequest.Builder()
            // Without stored consent, the "npa" extra requests non-personalized ads from AdMob.
            if (!prefs.adsConsentGiven) {
                val extras = Bundle()
                extras.putString("npa", "1")
                adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            }
            adView!!.loadAd(adRequestBuilder.build())
        }
    }

    public override fun onResume() { super.onResume(); adView?.resume() }
    public override fun onPause() { adView?.pause(); super.onPause() }
    public override fun onDestroy() { adView?.destroy(); super.onDestroy() }

    /**
     * Only hides the container; the AdView still receives its lifecycle calls.
     */
    fun hideBanner() { findViewById<FrameLayout>(R.id.adBanner).visibility = View.GONE }

}
