// Stand-in for the Google Play Billing Library's BillingClient: a store that answers "unpaid"
// (nothing is owned, every purchase flow ends cancelled).
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val purchasesListener: PurchasesUpdatedListener?) {

    private val handler get() = Handler(Looper.getMainLooper())

    /** Posts onBillingSetupFinished(OK). */
    fun startConnection(listener: BillingClientStateListener) {
        handler.post { listener.onBillingSetupFinished(BillingResponse.OK) }
    }

    /** Nothing is owned. */
    fun queryPurchases(skuType: String): Purchase.PurchasesResult =
        Purchase.PurchasesResult(BillingResponse.OK, mutableListOf())

    /** Returns OK; the flow then ends without a purchase (USER_CANCELED is posted to the listener). */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        handler.post { purchasesListener?.onPurchasesUpdated(BillingResponse.USER_CANCELED, null) }
        return BillingResponse.OK
    }

    /** Nothing is owned, so there is nothing to consume: posts ITEM_NOT_OWNED. */
    fun consumeAsync(purchaseToken: String, listener: ConsumeResponseListener) {
        handler.post { listener.onConsumeResponse(BillingResponse.ITEM_NOT_OWNED, purchaseToken) }
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder {
            this.listener = listener
            return this
        }

        fun build(): BillingClient = BillingClient(listener)
    }

    object BillingResponse {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder()
    }
}
