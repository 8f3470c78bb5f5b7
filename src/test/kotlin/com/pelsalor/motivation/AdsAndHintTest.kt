/*
 * Robolectric tests of MainActivity's ads and battery hint, driven through the app's Prefs. They
 * cover the interstitial counters, the banner, and the optimisation hint dialog with its Later and
 * To-settings buttons.
 */
package com.pelsalor.motivation

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import android.view.View
import com.pelsalor.motivation.activity.MainActivity
import com.pelsalor.motivation.app.RingApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AdsAndHintTest : AppTest() {
    private val prefs get() = RingApp.prefs!!

    /**
     * Each call builds and resumes a new MainActivity, then calls idle before returning it.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    private fun MainActivity.hint(): View? = supportFragmentManager.findFragmentByTag("optimization_hint")?.view

    @Test
    fun interstitialRulesAndAdsOffWins() {
        // Each helper stores the counter and then reads the matching flag, so the lists below fix
        // exactly which counts show an interstitial.
        fun details(n: Int) = prefs.run { detailsOpenedCounter = n; shouldShowInterAfterDetails }
        fun toggle(n: Int) = prefs.run { switchToggledTimes = n; shouldShowInterAfterAlarmToggle }
        fun settings(n: Int, last: Int = 0) = prefs.run {
            settingsOpenedCounter = n; lastShownAfterSettingsCounter = last; shouldShowInterAfterSettings
        }
        assertEquals(listOf(false, true, false, false, true), listOf(4, 8, 9, 10, 12).map { details(it) })
        assertEquals(listOf(false, false, true, false, true), listOf(0, 2, 3, 4, 6).map { toggle(it) })
        assertEquals(listOf(true, false, false, true, false, true, true), listOf(1, 2, 3, 4, 5, 6, 9).map { settings(it) })
        // Settings count 6 shows on its own but not when the last shown count is also 6, so the
        // same count never shows twice.
        assertEquals(false, settings(6, last = 6))

        prefs.areAdsOff = true
        // With ads off, counts that gave true above all give false.
        assertEquals(listOf(false, false, false), listOf(details(8), toggle(3), settings(1)))
    }

    @Test
    fun bannerShowsUnlessAdsAreOff() {
        assertEquals(View.VISIBLE, launch().findViewById<View>(R.id.adBanner).visibility)
        prefs.areAdsOff = true
        // A new launch reads areAdsOff again, so the banner is gone.
        assertEquals(View.GONE, launch().findViewById<View>(R.id.adBanner).visibility)
    }

    @Test
    fun hintShowsOnEveryStartUntilLaterIsPressed() {
        assertNotNull(launch().hint())
        launch().hint()!!.findViewById<View>(R.id.bLater).performClick()
        idle()
        assertNull(launch().hint())
    }

    @Test
    fun toSettingsOpensTheSettingsScreenWhereOneResolvesElseNothingAndEndsTheHint() {
        var main = launch()
        main.hint()!!.findViewById<View>(R.id.bToSettings).performClick()
        idle()
        // Robolectric's package manager resolves neither candidate here, so autoStartIntent is
        // null and nothing starts, yet the hint still ends.
        assertNull(shadowOf(main).nextStartedActivity)
        assertNull(launch().hint())

        // Clears the stored opt-out, so the next launch shows the hint again.
        prefs.neverShowOptimizationHintDialog = false
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.packageName}"))
        // Only the details intent resolves, so autoStartIntent skips the battery candidate and
        // picks this one.
        shadowOf(app.packageManager).addResolveInfoForIntent(details, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Details" }
        })
        main = launch()
        main.hint()!!.findViewById<View>(R.id.bToSettings).performClick()
        idle()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(details.action to details.data, started.action to started.data)
        assertNull(launch().hint())
    }
}
