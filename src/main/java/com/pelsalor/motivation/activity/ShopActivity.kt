/*
 * Shows the in-app purchase list and handles its billing results. Clicking an item in the adapter
 * starts a purchase flow through the lazily built billing manager. Purchases come back in
 * onPurchasesUpdated: an ad-removal purchase takes effect at once, and each donation is remembered
 * by its token and then consumed. When consumption finishes, onConsumeFinished looks the token up
 * again to decide whether to show a thank-you dialog.
 */
package com.pelsalor.motivation.activity

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.pelsalor.motivation.R
import com.pelsalor.motivation.adapter.ShopAdapter
import com.pelsalor.motivation.adapter.VerticalSpaceItemDecoration
import com.pelsalor.motivation.app.prefs
import com.pelsalor.motivation.billing.BillingManager
import kotlinx.android.synthetic.main.activity_settings.*

class ShopActivity : BaseActivity(), BillingManager.BillingUpdatesListener {
    // Created on first access, with the activity passed for both constructor arguments.
    private val billingManager by lazy {
        BillingManager(this, this)

    }
    // Maps purchase token to SKU for donations waiting to be consumed. onConsumeFinished receives
    // only the token, so it uses this map to tell which product was consumed.
    private val skus = mutableMapOf<String, String>()
    private val shopAdapter by lazy {
        object : ShopAdapter(this@ShopActivity, findViewById(R.id.rvShop)) {
            override fun onSkuDetailsClicked(skuId: String) {
                billingManager.initiatePurchaseFlow(skuId, BillingClient.SkuType.INAPP)
            }
        }
    }

    override var layoutRes: Int
        get() = R.layout.activity_settings
        set(value) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This bare access forces the lazy billing manager to be created while the screen is being
        // set up.
        billingManager
        rvShop.addItemDecoration(VerticalSpaceItemDecoration(resources.getDimension(R.dimen.default_margin).toInt()))
        rvShop.adapter = shopAdapter
        ib_back.setOnClickListener {
            // Leaving through this button or through system back increments the same counter.
            prefs.settingsOpenedCounter++
            finish()
        }
    }
    override fun onBackPressed() {
        prefs.settingsOpenedCounter++
        super.onBackPressed()

    }

    override fun onBillingClientSetupFinished() {

    }

    private fun viewLink(url: String) {
        val link = Uri.parse(url)
        val i = Intent(Intent.ACTION_VIEW, link)

        i.resolveActivity(packageManager)?.let {
            startActivity(i)
        }
    }

    override fun onConsumeFinished(token: String, result: Int) {
        if (result == BillingClient.BillingResponse.OK) {
            // A token that onPurchasesUpdated never recorded maps to the empty string, matches no
            // branch and shows nothing.
            when (skus[token] ?: "") {
                "donate1", "donate5" , "donate10", "donate25", "donate50", "donate100" -> {
                    AlertDialog.Builder(this)
                            .setTitle(getString(R.string.thank_you_title))
                            .setMessage(getString(R.string.thank_you_msg))
                            .show()
                }
            }

        }

    }

    override fun onPurchasesUpdated(purchases: MutableList<Purchase>?) {
        purchases?.forEach {
            // A purchase with a null SKU is skipped, and return@forEach moves on to the next
            // purchase.
            when (it.sku ?: return@forEach) {
                "removeads" -> {
                    prefs.areAdsOff = true
                    hideBanner()
                    shopAdapter.notifyDataSetChanged()
                }
                "donate1", "donate5" , "donate10", "donate25", "donate50", "donate100" -> {
                    // Recorded before consumeAsync so the token is already present when
                    // onConsumeFinished runs.
                    skus[it.purchaseToken] = it.sku
                    billingManager.consumeAsync(it.purchaseToken)
                }
                else -> {

                }

            }
        }
    }
    override fun onSaveInstanceState(outState: Bundle) {
        // Deliberately saves no instance state.
    }
}
