// Stand-in for the Google Play Billing Library's PurchasesUpdatedListener: the end of a purchase flow.
package com.android.billingclient.api

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?)
}
