/*
 * Tests the shop screen: its rows and buttons, the rating and review flow, the privacy policy row,
 * and the effect of a remove-ads purchase. The helpers idle the main looper after opening the
 * screen and after each click, so posted updates are visible. started() takes the next activity
 * the application was asked to start, so each call returns the following one. The tall screen
 * qualifier keeps every row of the list laid out, which childCount relies on.
 */
package com.pelsalor.motivation

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.Purchase
import com.pelsalor.motivation.activity.ShopActivity
import com.pelsalor.motivation.app.prefs
import com.willy.ratingbar.ScaleRatingBar
import net.cachapa.expandablelayout.ExpandableLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h1400dp")
class ShopTest : AppTest() {
    private fun shop(): ShopActivity = Robolectric.buildActivity(ShopActivity::class.java).setup().get().also { idle() }
    private fun ShopActivity.rows() = findViewById<RecyclerView>(R.id.rvShop)
    private fun ShopActivity.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    private fun ShopActivity.banner() = findViewById<View>(R.id.adBanner).visibility
    private fun ShopActivity.started() = shadowOf(application).nextStartedActivity

    @Test
    fun rowsRemoveAdsUnpaidDonateOffersToggleAndBackCountsAVisit() {
        val shop = shop()
        // Five rows while ads are on; a remove-ads purchase drops one.
        assertEquals(5, shop.rows().childCount)

        shop.click(R.id.bRemoveAds)
        // Tapping remove ads without a purchase changes nothing.
        assertFalse(prefs.areAdsOff)
        assertEquals(View.VISIBLE, shop.banner())

        shop.click(R.id.bDonate)
        assertTrue(shop.findViewById<ExpandableLayout>(R.id.donationOffersContainer).isExpanded)
        shop.click(R.id.bDonate)
        assertFalse(shop.findViewById<ExpandableLayout>(R.id.donationOffersContainer).isExpanded)

        // Leaving by back adds exactly one to the visit counter and finishes the screen.
        val visits = prefs.settingsOpenedCounter
        shop.click(R.id.ib_back)
        assertEquals(visits + 1, prefs.settingsOpenedCounter)
        assertTrue(shop.isFinishing)
    }

    @Test
    fun highRatingOpensStoreLowRatingOpensReviewMailAndPolicyRowOpensItsPage() {
        val shop = shop()
        shop.click(R.id.bRate)
        val stars = shop.findViewById<ScaleRatingBar>(R.id.ratingBar)
        // Four stars opens the store page for this package; three stars opens the review form,
        // whose text is sent by mail.
        stars.rating = 4f
        shop.click(R.id.ibSendStars)
        val store = shop.started()
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertTrue(store.dataString!!.endsWith("id=${shop.packageName}"))

        stars.rating = 3f
        shop.click(R.id.ibSendStars)
        assertEquals(View.VISIBLE, shop.findViewById<View>(R.id.reviewContainer).visibility)
        shop.findViewById<EditText>(R.id.etReview).setText("Too loud")
        shop.click(R.id.ibSendReview)
        val mail = shop.started()
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        assertEquals("Too loud", mail.getStringExtra(Intent.EXTRA_TEXT))

        // Row 4, the last of the five, opens the privacy policy URL.
        shop.rows().findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        val policy = shop.started()
        assertEquals(Intent.ACTION_VIEW, policy.action)
        assertEquals(Uri.parse(shop.getString(R.string.privacy_policy_url)), policy.data)
    }

    @Test
    fun removeAdsPurchaseTurnsAdsOffHidesBannerAndDropsItsRow() {
        val shop = shop()
        // The purchase is delivered straight to the activity's purchase callback.
        shop.onPurchasesUpdated(mutableListOf(Purchase("removeads", "token")))
        idle()
        assertTrue(prefs.areAdsOff)
        assertEquals(View.GONE, shop.banner())
        assertEquals(4, shop.rows().childCount)
        // The remove-ads button goes away with its row.
        assertEquals(null, shop.findViewById<View>(R.id.bRemoveAds))
    }
}
