/*
 * Fills the ringtone list from the shared model and redraws it on playback, download and choice
 * events. The billing and ads managers are lazy, so billing connects only on the first buy
 * attempt. Once connected, it reports owned purchases through onPurchasesUpdated, which marks the
 * matching ringtones as bought in Prefs.
 */
package com.pelsalor.motivation.dialogs.soundChooserDialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.pelsalor.motivation.R
import com.pelsalor.motivation.adapter.RingtonesAdapter
import com.pelsalor.motivation.ads.AdsManager
import com.pelsalor.motivation.app.prefs
import com.pelsalor.motivation.billing.BillingManager

/**
 * The ringtone catalogue: lists the model's active ringtones, plays, votes, sells and chooses them.
 */
class RingtonesFragment : BaseSoundChooserFragment(), RingtonesAdapter.Callback,
    BillingManager.BillingUpdatesListener {

    private var ringtonesAdapter: RingtonesAdapter? = null
    private val billingManager by lazy { BillingManager(requireActivity(), this) }
    private val adsManager by lazy { AdsManager(requireActivity() as AppCompatActivity) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_ringtones, container, false)
        // Without an AppCompatActivity or a model, the layout is returned with no adapter and no
        // observers.
        val activity = activity as? AppCompatActivity ?: return view
        val model = model ?: return view
        val adapter = RingtonesAdapter(activity, model, this)
        ringtonesAdapter = adapter
        view.findViewById<ListView>(R.id.lvRingtones).adapter = adapter

        // Observers tied to viewLifecycleOwner stop with the view, so a recreated view registers
        // fresh ones without duplicates.
        model.activeRingtones.observe(viewLifecycleOwner, Observer { adapter.setRingtones(it) })
        // The adapter reads no data from these three events; it only redraws.
        val redraw = Observer<Any?> { adapter.notifyDataSetChanged() }
        model.mediaPlayerState.observe(viewLifecycleOwner, redraw)
        model.fileDownloadedEvent.observe(viewLifecycleOwner, redraw)
        model.soundChosenEvent.observe(viewLifecycleOwner, redraw)
        // The first interstitial request creates the ads manager.
        model.interRequestedEvent.observe(viewLifecycleOwner, Observer { adsManager.showInterstitial() })
        return view
    }

    override fun buyRingtone(skuId: String) {
        billingManager.initiatePurchaseFlow(skuId, BillingClient.SkuType.INAPP)
    }

    override fun onPurchasesUpdated(purchases: MutableList<Purchase>?) {
        // Only SKUs of the ringtones now listed count; a null purchase list marks nothing but
        // still redraws.
        val skuIds = model?.activeRingtones?.value.orEmpty().map { it.skuId }
        purchases?.filter { it.sku in skuIds }?.forEach { prefs.setRingtoneBought(it.sku) }
        ringtonesAdapter?.notifyDataSetChanged()
    }

    override fun onBillingClientSetupFinished() {}

    override fun onConsumeFinished(token: String, result: Int) {}
}
