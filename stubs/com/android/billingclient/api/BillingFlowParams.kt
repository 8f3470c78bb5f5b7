// Stand-in for the Google Play Billing Library's BillingFlowParams: what to buy. The stand-in sells
// nothing, so it keeps none of it.
package com.android.billingclient.api

class BillingFlowParams private constructor() {
    class Builder internal constructor() {
        fun setSku(sku: String): Builder = this

        fun setType(type: String): Builder = this

        fun build(): BillingFlowParams = BillingFlowParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
