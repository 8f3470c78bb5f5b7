/*
 * Shows a fixed list of shop rows (remove ads, donate, rate, contact, privacy policy) in a
 * RecyclerView. When prefs.areAdsOff is set, the first row is dropped by shifting every position
 * up one view type. The donate and rate rows expand and collapse through the shared selectedItem
 * position: a click records the new position, notifyItemChanged rebinds the old and new rows, and
 * each holder's bind() sets its activated and expanded state from selectedItem. Purchase clicks go
 * to onSkuDetailsClicked, which does nothing here and is open for a subclass to handle the sku id.
 */
package com.pelsalor.motivation.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.pelsalor.motivation.R
import com.pelsalor.motivation.app.prefs
import com.pelsalor.motivation.util.openUrl
import com.pelsalor.motivation.util.rate
import com.pelsalor.motivation.util.sendMailTo
import com.willy.ratingbar.ScaleRatingBar
import net.cachapa.expandablelayout.ExpandableLayout
import net.cachapa.expandablelayout.util.FastOutSlowInInterpolator

open class ShopAdapter(private val context: Activity, private val recyclerView: RecyclerView) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Adapter position of the one expanded row, or UNSELECTED. All inner holders read and write
     * it, so opening one row closes whichever row was open before.
     */
    private var selectedItem: Int = UNSELECTED

    companion object {
        /**
         * These values double as positions when ads are shown. With ads off, position 0 maps to
         * VIEW_TYPE_DONATE (1) and position 3 maps to VIEW_TYPE_POLICY (4).
         */
        const val VIEW_TYPE_REMOVE_ADS = 0
        const val VIEW_TYPE_DONATE = 1
        const val VIEW_TYPE_RATE = 2
        const val VIEW_TYPE_CONTACT = 3
        const val VIEW_TYPE_POLICY = 4
        const val UNSELECTED = -1
    }

    // With ads off the remove-ads row is hidden, so every position maps to the next view type.
    override fun getItemViewType(position: Int): Int = if (prefs.areAdsOff) position + 1 else position

    /**
     * Receives the value from getItemViewType, so with ads off VIEW_TYPE_REMOVE_ADS is never
     * requested. Any value outside 0..4 throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        VIEW_TYPE_REMOVE_ADS -> {
            val v = LayoutInflater.from(context).inflate(R.layout.item_remove_ads, parent, false)
            RemoveAdsViewHolder(v)
        }
        VIEW_TYPE_DONATE -> {
            val v = LayoutInflater.from(context).inflate(R.layout.item_donate, parent, false)
            DonateViewHolder(v)
        }
        VIEW_TYPE_RATE -> {
            val v = LayoutInflater.from(context).inflate(R.layout.item_rate, parent, false)
            RateViewHolder(v)
        }
        VIEW_TYPE_CONTACT -> {
            val v = LayoutInflater.from(context).inflate(R.layout.item_contact, parent, false)
            ContactViewHolder(v)
        }
        VIEW_TYPE_POLICY -> {
            val v = LayoutInflater.from(context).inflate(R.layout.item_privacy_policy, parent, false)
            PrivacyViewHolder(v)
        }
        else -> throw IllegalArgumentException("no view holder for view type: $viewType")
    }

    /**
     * Derives the view type from the position again, so each cast matches the holder that
     * onCreateViewHolder built for that type. Remove-ads and contact rows need no work here. The
     * donation listeners are set again on every bind, and each forwards a fixed sku id.
     */
    override fun onBindViewHolder(fHolder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            VIEW_TYPE_DONATE -> {
                val holder = fHolder as DonateViewHolder
                holder.bind()
                holder.bDonation1.setOnClickListener { onSkuDetailsClicked("donate1") }
                holder.bDonation5.setOnClickListener { onSkuDetailsClicked("donate5") }
                holder.bDonation10.setOnClickListener { onSkuDetailsClicked("donate10") }
                holder.bDonation25.setOnClickListener { onSkuDetailsClicked("donate25") }
                holder.bDonation50.setOnClickListener { onSkuDetailsClicked("donate50") }
                holder.bDonation100.setOnClickListener { onSkuDetailsClicked("donate100") }
            }
            VIEW_TYPE_RATE -> {
                val holder = fHolder as RateViewHolder
                holder.bind()
            }
            VIEW_TYPE_POLICY -> {
                val holder = fHolder as PrivacyViewHolder
                holder.v.setOnClickListener { context.openUrl(context.getString(R.string.privacy_policy_url)) }
            }
        }
    }

    /**
     * Must agree with getItemViewType. Four rows with ads off map to types 1 through 4, and five
     * rows with ads on map to types 0 through 4.
     */
    override fun getItemCount(): Int = if (prefs.areAdsOff) 4 else 5

    /**
     * Called with "removeads" or one of the "donateN" ids.
     */
    open fun onSkuDetailsClicked(skuId: String) {
        /* nothing */
    }

    inner class ContactViewHolder(val v: View) : RecyclerView.ViewHolder(v)

    inner class PrivacyViewHolder(val v: View) : RecyclerView.ViewHolder(v)

    inner class RemoveAdsViewHolder(val v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

        private val bRemoveAds: FrameLayout = v.findViewById(R.id.bRemoveAds)

        init {
            bRemoveAds.setOnClickListener(this)
        }

        /**
         * Toggles selectedItem the same way the other rows do and rebinds the previously selected
         * row. It does not rebind itself, since this row has nothing to expand. It then requests
         * the "removeads" sku.
         */
        override fun onClick(v: View) {
            val toPosition = adapterPosition

            if (toPosition == selectedItem) {
                selectedItem = UNSELECTED
            } else {
                notifyItemChanged(selectedItem)
                selectedItem = toPosition
            }
            onSkuDetailsClicked("removeads")
        }
    }

    inner class DonateViewHolder(val v: View) : RecyclerView.ViewHolder(v), View.OnClickListener,
            ExpandableLayout.OnExpansionUpdateListener {

        private val bDonate: FrameLayout = v.findViewById(R.id.bDonate)
        val root: LinearLayout = v.findViewById(R.id.bDonateContainer)
        val donationOffersContainer: ExpandableLayout = v.findViewById(R.id.donationOffersContainer)
        val bDonation1: ImageButton = v.findViewById(R.id.ibBuck1)
        val bDonation5: ImageButton = v.findViewById(R.id.ibBuck5)
        val bDonation10: ImageButton = v.findViewById(R.id.ibBuck10)
        val bDonation25: ImageButton = v.findViewById(R.id.ibBuck25)
        val bDonation50: ImageButton = v.findViewById(R.id.ibBuck50)
        val bDonation100: ImageButton = v.findViewById(R.id.ibBuck100)

        init {
            bDonate.setOnClickListener(this)
            donationOffersContainer.setOnExpansionUpdateListener(this)
            donationOffersContainer.interpolator = FastOutSlowInInterpolator()
        }

        /**
         * While the offers are opening, scrolls the list toward this row so the expanding part
         * comes into view.
         */
        override fun onExpansionUpdate(expansionFraction: Float, state: Int) {
            if (state == ExpandableLayout.State.EXPANDING) {
                recyclerView.smoothScrollToPosition(adapterPosition)
            }
        }

        /**
         * Example: donate is at position 1 and open, and rate at position 2 is clicked. Row 1 is
         * rebound and collapses, selectedItem becomes 2, and row 2 is rebound and expands.
         * Clicking row 2 again sets UNSELECTED, and its rebind collapses it.
         */
        override fun onClick(v: View) {
            val toPosition = adapterPosition

            if (toPosition == selectedItem) {
                selectedItem = UNSELECTED
            } else {
                notifyItemChanged(selectedItem)
                selectedItem = toPosition
            }

            notifyItemChanged(toPosition)
        }

        /**
         * Passes false as the animate flag, so a rebind applies the expanded state directly from
         * selectedItem.
         */
        fun bind() {
            val isSelected = adapterPosition == selectedItem

            root.isActivated = isSelected
            donationOffersContainer.setExpanded(isSelected, false)
        }
    }

    inner class RateViewHolder(val v: View) : RecyclerView.ViewHolder(v), View.OnClickListener,
            ExpandableLayout.OnExpansionUpdateListener {

        private val bRate: FrameLayout = v.findViewById(R.id.bRate)
        private val ibSendStars: ImageButton = v.findViewById(R.id.ibSendStars)
        private val reviewContainer: LinearLayout = v.findViewById(R.id.reviewContainer)
        private val ibSendReview: ImageButton = v.findViewById(R.id.ibSendReview)
        private val etReview: EditText = v.findViewById(R.id.etReview)
        private val ratingBar: ScaleRatingBar = v.findViewById(R.id.ratingBar)
        val root: LinearLayout = v.findViewById(R.id.bRateContainer)
        val starsContainer: ExpandableLayout = v.findViewById(R.id.starsContainer)

        init {
            // A rating above 3 brings back the send-stars button and hides the review form. This
            // only happens after a low rating had swapped them, which is when the button is GONE.
            ratingBar.setOnRatingChangeListener { _, rating, _ ->
                if (rating > 3 && ibSendStars.visibility == View.GONE) {
                    ibSendStars.visibility = View.VISIBLE
                    reviewContainer.visibility = View.GONE
                }
            }

            // The review form starts hidden until a rating of 3 or less is sent.
            reviewContainer.visibility = View.GONE

            bRate.setOnClickListener(this)
            starsContainer.setOnExpansionUpdateListener(this)
            starsContainer.interpolator = FastOutSlowInInterpolator()

            // Ratings above 3 go to context.rate(). A rating of 3 or less instead swaps the button
            // for the written review form.
            ibSendStars.setOnClickListener {
                if (ratingBar.rating > 3) {
                    context.rate()
                } else {
                    reviewContainer.visibility = View.VISIBLE
                    ibSendStars.visibility = View.GONE
                }
            }

            ibSendReview.setOnClickListener {
                // A null text becomes an empty string, so sendMailTo is still called with an empty
                // review.
                val review = etReview.text?.toString() ?: ""
                context.sendMailTo(review)
            }
        }

        override fun onExpansionUpdate(expansionFraction: Float, state: Int) {
            if (state == ExpandableLayout.State.EXPANDING) {
                recyclerView.smoothScrollToPosition(adapterPosition)
            }
        }

        override fun onClick(v: View) {
            val toPosition = adapterPosition

            if (toPosition == selectedItem) {
                selectedItem = UNSELECTED
            } else {
                notifyItemChanged(selectedItem)
                selectedItem = toPosition
            }

            notifyItemChanged(toPosition)
        }

        /**
         * Works the same way as DonateViewHolder.bind, but opens the stars container.
         */
        fun bind() {
            val isSelected = adapterPosition == selectedItem

            root.isActivated = isSelected
            starsContainer.setExpanded(isSelected, false)
        }
    }

}
