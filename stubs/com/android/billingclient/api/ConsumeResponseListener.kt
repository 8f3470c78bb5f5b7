// Stand-in for the Google Play Billing Library's ConsumeResponseListener: the end of a consume.
package com.android.billingclient.api

fun interface ConsumeResponseListener {
    fun onConsumeResponse(responseCode: Int, purchaseToken: String)
}
