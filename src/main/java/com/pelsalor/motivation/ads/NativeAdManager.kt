/*
 * Loads a single unified native ad when constructed. It is both the ad-loaded listener and the
 * AdListener, so load results arrive in its own overrides. The first result, loaded or failed, is
 * passed to the Callback once. populate puts the held ad into a TemplateView and makes the view
 * visible. With no ad yet, populate re-arms the notification and starts a load, so the caller can
 * call populate again when onNativeLoaded arrives.
 */
package com.pelsalor.motivation.ads

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.pelsalor.motivation.R
import com.pelsalor.motivation.ads.nativetemplates.NativeTemplateStyle
import com.pelsalor.motivation.ads.nativetemplates.TemplateView
import com.pelsalor.motivation.app.prefs

class NativeAdManager(activity: Activity, val callback: Callback) : AdListener(), UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {

    /**
     * Set when loadAd throws. After that, loadNative returns at once for the life of this
     * instance.
     */
    private var fatalError = false
    private var unifiedNativeAd: UnifiedNativeAd? = null
    /**
     * Declared before the init block, so it exists when init calls loadNative; moving it below
     * init would leave it unset there.
     */
    private val nativeAdLoader = AdLoader.Builder(activity, activity.getString(R.string.admob_native_id))
        .forUnifiedNativeAd(this)
        .withAdListener(this)
        .withNativeAdOptions(NativeAdOptions.Builder().build())
        .build()

    /**
     * Set again by populate when no ad is ready, so the caller hears about the next outcome
     * exactly once.
     */
    private var shouldNotifyOnLoad = true

    public interface Callback {
        fun onNativeLoaded()
        fun onNativeFailedToLoad()
    }

    /**
     * Starts loading as soon as the manager is built, so an ad may be ready by the first populate
     * call.
     */
    init {
        loadNative()
    }

    override fun onUnifiedNativeAdLoaded(unifiedNativeAd: UnifiedNativeAd) {
        // Stores the latest ad even when no notification is due, so a later populate call can show
        // it.
        this.unifiedNativeAd = unifiedNativeAd
        if (shouldNotifyOnLoad) {
            callback.onNativeLoaded()
            shouldNotifyOnLoad = false
        }
    }

    override fun onAdOpened() {
    }

    override fun onAdClosed() {
    }

    /**
     * A failure also uses up the pending notification, so the caller hears exactly one outcome per
     * request.
     */
    override fun onAdFailedToLoad(errorCode: Int) {
        if (shouldNotifyOnLoad) {
            callback.onNativeFailedToLoad()
            shouldNotifyOnLoad = false
        }
    }

    private fun loadNative() {
        if (fatalError || prefs.areAdsOff) return
        // Starts no new request while an ad is held or a load is in flight. Since the held ad is
        // never cleared here, once an ad loads, later calls start no more requests.
        if (unifiedNativeAd == null && !nativeAdLoader.isLoading) {
            val builder = AdRequest.Builder()
            // Without consent only non-personalized ads are requested
            if (!prefs.adsConsentGiven) {
                val extras = Bundle()
                extras.putString("npa", "1")
                builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            }
            val request = builder.build()
            try {
                nativeAdLoader.loadAd(request)
            } catch (e: Error) {
                fatalError = true
            } catch (e: Exception) {
                fatalError = true
            }
        }
    }

    fun hasAd(): Boolean = unifiedNativeAd != null

    /**
     * With no ad: the notification is re-armed and a load starts, and the template is left as it
     * is. With an ad: the ad is bound and the view shown, and the same ad is used on each call.
     */
    fun populate(templateView: TemplateView) {
        if (unifiedNativeAd == null) {
            shouldNotifyOnLoad = true
            loadNative()
            return
        }

        val styles = NativeTemplateStyle.Builder().withMainBackgroundColor(ColorDrawable(0)).build()

        unifiedNativeAd?.let {
            templateView.setNativeAd(unifiedNativeAd)
            templateView.visibility = View.VISIBLE
        }
    }

    companion object {
        private const val TAGG = "bla"
    }
}
