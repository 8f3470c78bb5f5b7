// Stand-in for the Google Play Billing Library's BillingClientStateListener: connection events.
package com.android.billingclient.api

interface BillingClientStateListener {
    fun onBillingSetupFinished(responseCode: Int)
    fun onBillingServiceDisconnected()
}
