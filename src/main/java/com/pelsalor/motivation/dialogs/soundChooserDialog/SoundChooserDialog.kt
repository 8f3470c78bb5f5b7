/*
 * Shows an untitled dialog, styled with the app theme, in which the user picks a sound from a
 * ViewPager of pages under a TabLayout with custom icon tabs, plus an optional ad banner. The tab
 * icon views are inflated in onAttach, before onCreateView runs, and are attached to the tabs only
 * after setupWithViewPager has created them. A tab listener swaps each icon between its active and
 * inactive drawable by tab position, so page order, icon views and both drawable arrays must share
 * one index order. The dialog dismisses itself when the activity-scoped view model emits
 * soundChosenEvent.
 */
package com.pelsalor.motivation.dialogs.soundChooserDialog

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.tabs.TabLayout
import com.pelsalor.motivation.R
import com.pelsalor.motivation.adapter.SoundChooserPagerAdapter
import com.pelsalor.motivation.app.prefs
import com.pelsalor.motivation.util.hasStoragePermissions
import com.pelsalor.motivation.viewModel.RingtonesActivityVM

/**
 * Dialog for choosing a sound.
 */
class SoundChooserDialog : DialogFragment() {
    /**
     * Scoped to the host activity rather than to this fragment, so it is the same instance any
     * other code gets from that activity; lazy because activity is only non-null once attached.
     */
    private val model: RingtonesActivityVM by lazy {
        ViewModelProvider(activity!!).get(RingtonesActivityVM::class.java)
    }

    /**
     * Drawable shown for the tab at the same index while it is selected: index 0 is the first
     * page, 1 the second, 2 the storage-backed page.
     */
    private val activeTabIconDrawableIds = arrayOf(
        R.drawable.acmusic1,
        R.drawable.phonemusic1,
        R.drawable.mymusic1
    )

    /**
     * Drawable shown for the tab at the same index while it is not selected.
     */
    private val inactiveTabIconDrawableIds = arrayOf(
        R.drawable.acmusic2,
        R.drawable.phonemusic2,
        R.drawable.mymusic2
    )

    /**
     * Icon views in tab order, filled in onAttach and looked up by tab position in the listener
     * below.
     */
    private val tabIconViews = mutableListOf<View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before the dialog is created, which is why it sits in onCreate and not in
        // onCreateView.
        setStyle(STYLE_NO_TITLE, R.style.AppTheme)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The first tab starts with its active drawable because it is the page shown first; the
        // other two start inactive.
        tabIconViews.add(
            layoutInflater
                .inflate(R.layout.tab_icon, null)
                .apply {
                    findViewById<ImageView>(R.id.ivTabIcon).setImageResource(R.drawable.acmusic1)
                }
        )
        tabIconViews.add(
            layoutInflater
                .inflate(R.layout.tab_icon, null)
                .apply {
                    findViewById<ImageView>(R.id.ivTabIcon).setImageResource(R.drawable.phonemusic2)
                }
        )
        tabIconViews.add(
            layoutInflater
                .inflate(R.layout.tab_icon, null)
                .apply {
                    findViewById<ImageView>(R.id.ivTabIcon).setImageResource(R.drawable.mymusic2)
                }
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Bound to viewLifecycleOwner so the observer is removed with the view and cannot dismiss
        // a destroyed dialog.
        model.soundChosenEvent.observe(viewLifecycleOwner, Observer {
            dismiss()
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val dialogView = inflater.inflate(R.layout.dialog_sound_chooser, container, false)

        val tabLayout = dialogView.findViewById<TabLayout>(R.id.tabLayout)
        val viewPager = dialogView.findViewById<ViewPager>(R.id.viewPager)

        // Setup the ViewPager
        val pagerFragments = mutableListOf<Fragment>()
        pagerFragments.add(RingtonesFragment())
        pagerFragments.add(AlarmSoundChooserFragment())

        // Without storage permission only two pages and two tabs exist, and the third icon view is
        // never attached.
        if (hasStoragePermissions(activity!!)) {
            // Böngészős tab
            pagerFragments.add(UserSoundChooserFragment())
        }

        viewPager.adapter = SoundChooserPagerAdapter(activity!!,  childFragmentManager, *pagerFragments.toTypedArray())

        // Setup the TabLayout
        tabLayout.setupWithViewPager(viewPager)

        // Deferred to the next UI loop pass so the tabs built by setupWithViewPager exist; the
        // safe calls skip a missing third tab.
        tabLayout.post {
            // Attach custom tab views
            tabLayout.getTabAt(0)?.customView = tabIconViews[0]
            tabLayout.getTabAt(1)?.customView = tabIconViews[1]
            tabLayout.getTabAt(2)?.customView = tabIconViews[2]
        }

        // Reselecting a tab sets the active drawable again, the same as a first selection.
        tabLayout.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
                if (tab != null) {
                    tabIconViews[tab.position].findViewById<ImageView>(R.id.ivTabIcon).setImageResource(activeTabIconDrawableIds[tab.position])
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                if (tab != null) {
                    tabIconViews[tab.position].findViewById<ImageView>(R.id.ivTabIcon).setImageResource(inactiveTabIconDrawableIds[tab.position])
                }
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab != null) {
                    tabIconViews[tab.position].findViewById<ImageView>(R.id.ivTabIcon).setImageResource(activeTabIconDrawableIds[tab.position])
                }
            }
        })

        addBanner(dialogView)

        return dialogView
    }

    private fun addBanner(dialogView: View) {
        // Returns without showing an ad if the fragment is no longer attached.
        val activity = activity ?: return

        val adBanner = dialogView.findViewById<FrameLayout>(R.id.adBanner) ?: return

        // The container is hidden so no empty space stays in the layout when ads are turned off.
        if (prefs.areAdsOff) {
            adBanner.visibility = View.GONE
            return
        } else {
            adBanner.visibility = View.VISIBLE
        }

        // Create an ad.
        val adView = if (adBanner.childCount == 0) {
            AdView(activity).apply { adBanner.addView(this) }
        } else {
            adBanner.getChildAt(0) as AdView
        }

        adView.adUnitId = activity.getString(R.string.admob_banner_id)
        adView.adSize = getAdSize(activity, adBanner)

        val adRequestBuilder = AdRequest
            .Builder()

        // Without recorded consent the request carries the AdMob extra "npa" = "1", which asks for
        // non-personalized ads.
        if (!prefs.adsConsentGiven) {
            val extras = Bundle()
            extras.putString("npa", "1")

            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }

        val adRequest = adRequestBuilder
            .build()

        // Start loading the ad
        adView.loadAd(adRequest)
    }

    /**
     * Returns an anchored adaptive banner size whose width is in density-independent pixels; for
     * example, a 1080 px wide screen at density 2.75 gives 1080 / 2.75 = 392 dp after truncation.
     */
    private fun getAdSize(activity: Activity, adBanner: View): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        // If the ad hasn't been laid out, default to the full screen width
        val windowManager = activity.windowManager
        val display = windowManager.defaultDisplay

        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        var adWidthPixels = adBanner.width.toFloat()
        // The banner has width 0 until it is laid out, which is the usual case when called from
        // onCreateView, so the full display width is used instead.
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        val adWidth = (adWidthPixels / density).toInt()

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth)
    }
}
