/*
 * Wraps a BillingClient and sends purchase updates back through this object, which passes them to
 * the listener only when the response is OK. Building the object starts the connection at once, so
 * the listener may hear of set-up and of the owned in-app purchases soon after construction.
 * Purchases and consumes are then started with initiatePurchaseFlow and consumeAsync.
 */
package com.pelsalor.motivation.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

/**
 * Connects a BillingClient and reports to the listener: set-up, the purchases owned once set up,
 * every purchase update and each consume result.
 */
class BillingManager(private val activity: Activity, private val listener: BillingUpdatesListener) :
    PurchasesUpdatedListener {

    interface BillingUpdatesListener {
        fun onBillingClientSetupFinished()
        fun onConsumeFinished(token: String, result: Int)
        fun onPurchasesUpdated(purchases: MutableList<Purchase>?)
    }

    /**
     * Registers this object as the PurchasesUpdatedListener, so the results of launchBillingFlow
     * arrive in onPurchasesUpdated below.
     */
    private val billingClient = BillingClient.newBuilder(activity).setListener(this).build()

    init {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(responseCode: Int) {
                // On a failed set-up the listener hears nothing, not even that set-up finished.
                if (responseCode != BillingClient.BillingResponse.OK) return
                listener.onBillingClientSetupFinished()
                // Owned purchases go through the same callback as new ones, so the listener
                // handles both the same way.
                val owned = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
                if (owned.responseCode == BillingClient.BillingResponse.OK) {
                    listener.onPurchasesUpdated(owned.purchasesList)
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    override fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) {
        if (responseCode == BillingClient.BillingResponse.OK) listener.onPurchasesUpdated(purchases)
    }

    fun initiatePurchaseFlow(skuId: String, skuType: String) {
        val params = BillingFlowParams.newBuilder().setSku(skuId).setType(skuType).build()
        billingClient.launchBillingFlow(activity, params)
    }

    fun consumeAsync(purchaseToken: String) {
        // The listener gets the token and the raw response code whether or not the consume
        // succeeded; the argument order is swapped from the client's callback.
        billingClient.consumeAsync(purchaseToken) { responseCode, token ->
            listener.onConsumeFinished(token, responseCode)
        }
    }
}
