// Stand-in for the Google Play Billing Library's BillingFlowParams: which SKU (and type) to buy.
package com.android.billingclient.api

class BillingFlowParams private constructor(val sku: String?, val type: String?) {
    class Builder internal constructor() {
        private var sku: String? = null
        private var type: String? = null

        fun setSku(sku: String): Builder {
            this.sku = sku
            return this
        }

        fun setType(type: String): Builder {
            this.type = type
            return this
        }

        fun build(): BillingFlowParams = BillingFlowParams(sku, type)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
