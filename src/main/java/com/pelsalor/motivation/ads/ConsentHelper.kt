/*
 * Drives the ad consent flow for an activity. checkConsent asks the consent SDK for the status
 * under the publisher id. Only when the status is still unknown and the user is in the EEA or the
 * location is unknown does it load the consent form. The form shows itself once loaded. When it
 * closes, the chosen option is stored in prefs.adsConsentGiven, which AdsManager and
 * NativeAdManager read when they build ad requests. checkInProgress keeps checks from overlapping.
 */
package com.pelsalor.motivation.ads

import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.pelsalor.motivation.R
import com.pelsalor.motivation.app.prefs
import java.net.URL

class ConsentHelper(val activity: AppCompatActivity) {

    /**
     * Set when a check starts and cleared on every callback path, success or failure.
     */
    private var checkInProgress = false

    /**
     * Built the first time changeConsent loads it and reused for later loads, with both the
     * personalized and non-personalized options offered.
     */
    private val consentForm: ConsentForm by lazy {
        val privacyUrl = URL(activity.getString(R.string.privacy_policy_url))

        ConsentForm.Builder(activity, privacyUrl)
            .withListener(object : ConsentFormListener() {
                override fun onConsentFormLoaded() {
                    // Showing a dialog for a finishing activity, or one whose window token is
                    // gone, raises BadTokenException. That case is recorded instead of crashing.
                    if (!activity.isFinishing) {
                        try {
                            showConsentForm()
                        } catch (e: WindowManager.BadTokenException) {
                            FirebaseCrashlytics.getInstance().recordException(e)
                        }
                    }
                }

                override fun onConsentFormOpened() {
                }

                override fun onConsentFormClosed(consentStatus: ConsentStatus, userPrefersAdFree: Boolean?) {
                    when (consentStatus) {
                        // Any other status, such as UNKNOWN, leaves the stored preference
                        // unchanged.
                        ConsentStatus.PERSONALIZED -> prefs.adsConsentGiven = true
                        ConsentStatus.NON_PERSONALIZED -> prefs.adsConsentGiven = false
                        else -> {}
                    }
                }

                override fun onConsentFormError(errorDescription: String?) {
                }
            }).withPersonalizedAdsOption()
            .withNonPersonalizedAdsOption()
            .build()
    }

    fun checkConsent() {
        // Writes a Crashlytics breadcrumb so that later crash reports show whether a check was
        // already running.
        FirebaseCrashlytics.getInstance().log("checkConsent, in progress = $checkInProgress")
        if (checkInProgress) return
        checkInProgress = true
        val consentInformation = ConsentInformation.getInstance(activity)
        consentInformation.requestConsentInfoUpdate(arrayOf(activity.getString(R.string.admob_publisher_id)), object : ConsentInfoUpdateListener {
            override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                // Reads the status held by ConsentInformation after the update, not the callback
                // argument.
                if (consentInformation.consentStatus == ConsentStatus.UNKNOWN) {
                    if (consentInformation.isRequestLocationInEeaOrUnknown) {
                        changeConsent()
                    }
                    checkInProgress = false
                } else {
                    checkInProgress = false
                }
            }

            override fun onFailedToUpdateConsentInfo(errorDescription: String?) {
                checkInProgress = false
            }
        })
    }

    /**
     * True when the user is in the EEA or the location is unknown, the same condition checkConsent
     * uses before showing the form.
     */
    fun shouldShowConsentSetting(): Boolean {
        val consentInformation = ConsentInformation.getInstance(activity)
        return consentInformation.isRequestLocationInEeaOrUnknown
    }

    /**
     * Called by checkConsent and also callable directly to let the user change a choice. Load
     * errors thrown as RuntimeException are recorded, not rethrown.
     */
    fun changeConsent() {
        FirebaseCrashlytics.getInstance().log("changeConsent, in progress = $checkInProgress")
        try {
            consentForm.load()
        } catch (e: RuntimeException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    internal fun showConsentForm() {
        consentForm.show()
    }
}
