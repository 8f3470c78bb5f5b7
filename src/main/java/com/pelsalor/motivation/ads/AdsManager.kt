/*
 * Holds one interstitial ad for an activity. showInterstitial shows the ad when one is loaded;
 * otherwise it only starts a load, so a later call can show it. No load is started at
 * construction. Both paths do nothing while prefs.areAdsOff is set.
 */
package com.pelsalor.motivation.ads

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.pelsalor.motivation.R
import com.pelsalor.motivation.app.prefs

class AdsManager(private val activity: AppCompatActivity) {
    private val interListener by lazy {
        object : AdListener() {
            override fun onAdLoaded() {}
            override fun onAdClosed() {}
            override fun onAdFailedToLoad(errorCode: Int) {}
        }
    }

    /**
     * Created when the manager is constructed, bound to the given activity and the ad unit id from
     * resources.
     */
    private var inter: InterstitialAd = InterstitialAd(activity).apply {
        adUnitId = activity.getString(R.string.admob_inter_id)
        adListener = interListener
    }

    private fun loadInter() {
        if (prefs.areAdsOff) return
        // Skips starting a second request while an ad is already loaded or still loading.
        if (!inter.isLoaded && !inter.isLoading) {
            val builder = AdRequest.Builder()
            // Without consent only non-personalized ads are requested
            if (!prefs.adsConsentGiven) {
                val extras = Bundle()
                extras.putString("npa", "1")
                builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            }
            inter.loadAd(builder.build())
        }
    }

    fun showInterstitial() {
        if (prefs.areAdsOff) return
        if (inter.isLoaded) {
            inter.show()
        } else if (!inter.isLoading) {
            loadInter()
        }
    }
}
