/*
 * Checks the ad-consent flow of the main screen. Starting with no stored consent first checks
 * consent and then opens the consent form. Only a personalised choice made on the form sets
 * prefs.adsConsentGiven. The second test reaches the form's listener by reflection, through the
 * helper's lazy form field and then the form's own listener field, and calls it the way the
 * consent SDK would.
 */
package com.pelsalor.motivation

import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentStatus
import com.pelsalor.motivation.activity.MainActivity
import com.pelsalor.motivation.ads.ConsentHelper
import com.pelsalor.motivation.app.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog

class ConsentTest : AppTest() {
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun startWithUnknownConsentLoadsTheForm() {
        main()
        idle()
        val log = ShadowLog.getLogsForTag("FirebaseCrashlytics").map { it.msg }
        // Exactly these two Crashlytics messages must appear under that tag, in this order: the
        // check first, then the form request.
        assertEquals(listOf("checkConsent, in progress = false", "changeConsent, in progress = true"), log)
    }

    @Test
    fun noConsentUntilAnExplicitChoiceOnTheFormIsStored() {
        assertFalse(prefs.adsConsentGiven)
        // The listener the helper gave the form, as the consent SDK holds it.
        val helper = ConsentHelper(main())
        val form = ConsentHelper::class.java.getDeclaredField("consentForm\$delegate")
            .apply { isAccessible = true }.get(helper) as Lazy<*>
        val listener = ConsentForm::class.java.getDeclaredField("listener")
            .apply { isAccessible = true }.get(form.value) as ConsentFormListener

        listener.onConsentFormClosed(ConsentStatus.NON_PERSONALIZED, false)
        assertFalse(prefs.adsConsentGiven)
        listener.onConsentFormClosed(ConsentStatus.PERSONALIZED, false)
        assertTrue(prefs.adsConsentGiven)
        // Closing with an unknown status does not clear consent that was already given.
        listener.onConsentFormClosed(ConsentStatus.UNKNOWN, null)
        assertTrue(prefs.adsConsentGiven)
    }
}
