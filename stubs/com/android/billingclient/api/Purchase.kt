// Stand-in for the Google Play Billing Library's Purchase: an owned SKU and its purchase token.
package com.android.billingclient.api

class Purchase(val sku: String, val purchaseToken: String) {
    class PurchasesResult(val responseCode: Int, val purchasesList: MutableList<Purchase>?)
}
