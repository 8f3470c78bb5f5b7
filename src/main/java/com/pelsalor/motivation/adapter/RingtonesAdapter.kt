package com.pelsalor.motivation.adapter

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.pelsalor.motivation.R
import com.pelsalor.motivation.app.prefs
import com.pelsalor.motivation.util.formatCounts
import com.pelsalor.motivation.util.getMusicFile
import com.pelsalor.motivation.viewModel.RingtoneData
import com.pelsalor.motivation.viewModel.RingtonesActivityVM

/**
 * activity supplies the inflater and the context that playback, download and network checks need;
 * callback receives purchase requests.
 */
class RingtonesAdapter(val activity: AppCompatActivity, private val model: RingtonesActivityVM, private val callback: Callback) : BaseAdapter() {

    /**
     * The host implements this to start a purchase for the given sku id.
     */
    interface Callback {
        fun buyRingtone(skuId: String)
    }

    public inner class CopyrightViewHolder(val v: View) : RecyclerView.ViewHolder(v)

    private val inflater = LayoutInflater.from(activity)
    /**
     * Starts empty, so until setRingtones runs getCount is 1 and only the footer row shows.
     */
    private var ringtones: List<RingtoneData> = listOf()

    companion object {
        private const val VT_RINGTONE = 0
        private const val VT_COPYRIGHT = 1
        /**
         * Its size is returned by getViewTypeCount, so the list keeps a separate recycle pool for
         * each kind of row; a new row type needs an entry here.
         */
        val viewTypes:Array<Int> = arrayOf(VT_RINGTONE, VT_COPYRIGHT)
    }


    /**
     * A freshly inflated view stores its holder in its tag, and a recycled view's tag is cast back
     * to the holder for its type. The cast works only because getItemViewType keeps the recycle
     * pools apart.
     */
    override fun getView(position: Int, convertView:View?, parent: ViewGroup?): View {
        var convertViewM = convertView

        when (getItemViewType(position)) {
            VT_RINGTONE -> {
                val holder:RingtoneViewHolder = if (convertViewM == null) {
                    val newView = inflater.inflate(R.layout.item_ringtone, parent, false)
                    convertViewM = newView
                    RingtoneViewHolder(newView).apply {
                        newView.tag = this
                    }
                } else convertViewM.tag as RingtoneViewHolder
                val item = getItem(position)

                holder.apply {

                    tvName.text = item.name
                    tvVotesCount.text = formatCounts(item.votes)

                    // Default play action. The bought-paid branch below replaces it with a
                    // local-file check, and the unbought branch replaces it with the purchase
                    // listener.
                    ibPlay.setOnClickListener {
                        model.playRingtone(item)
                        this@RingtonesAdapter.notifyDataSetChanged()
                    }

                    // The spinner shows while the sound, keyed by file name, is either being
                    // prepared or being downloaded.
                    if (model.isPreparingToPlay(item.fileName) || model.isDownloadInProgress(item.fileName)) {
                        playButtonProgress.visibility = View.VISIBLE
                    } else playButtonProgress.visibility = View.GONE

                    if (model.isPlaying(item.fileName)) {
                        ibPlay.setImageResource(R.drawable.play_filled)
                    } else ibPlay.setImageResource(R.drawable.play_empty)

                    // The chosen row is found by matching names against the latest chosen-sound
                    // event. If no event has been posted yet, value is null and no row gets the
                    // check mark.
                    if (item.name == model.soundChosenEvent.value?.name) ivChosen.setImageResource(R.drawable.check_mark)
                    else ivChosen.setImageBitmap(null)

                    setVoteStar(item, holder)

                    // Backgrounds and the row and star listeners are set in every branch because a
                    // recycled view keeps whatever the previous item set.
                    if ( item.isFree) {
                        view.setBackgroundResource(R.drawable.blue_item_bg)
                        playButtonContainer.setBackgroundResource(R.drawable.blue_item_bg)
                        ivChosen.setBackgroundResource(R.drawable.blue_item_bg)
                        playButtonContainer.visibility = View.VISIBLE
                        ibVoteStar.setOnClickListener { toggleVote(item, holder) }
                        view.setOnClickListener {
                            model.soundChosen(item.soundData)
                        }
                    } else {
                        view.setBackgroundResource(R.drawable.green_item_bg)
                        playButtonContainer.setBackgroundResource(R.drawable.green_item_bg)
                        ivChosen.setBackgroundResource(R.drawable.green_item_bg)
                        // A paid item acts like a free one only after prefs records its sku as
                        // bought. Playing or choosing it then needs the file on disk, and a
                        // missing file is downloaded instead.
                        if ( prefs.isRingtoneBought(item.skuId)) {
                            playButtonContainer.visibility = View.VISIBLE
                            ibVoteStar.setOnClickListener { toggleVote(item, holder) }
                            ibPlay.setOnClickListener {

                                val localFile = getMusicFile(item.fileName)
                               if (localFile.exists()) {
                                   model.playSound(this@RingtonesAdapter.activity, item.fileName, Uri.fromFile(localFile))
                                   this@RingtonesAdapter.notifyDataSetChanged()
                               } else {
                                   model.downloadRingtone(this@RingtonesAdapter.activity, item)
                               }
                            }
                            view.setOnClickListener {
                                if (getMusicFile(item.fileName).exists()) model.soundChosen(item.soundData)
                                else model.downloadRingtone(this@RingtonesAdapter.activity, item)
                            }
                        } else {
                            // Rows not yet bought show a shop icon, and play, row and star taps
                            // all go to the purchase callback.
                            ivChosen.setImageResource(R.drawable.shop)
                            val listener = View.OnClickListener {
                                callback.buyRingtone(item.skuId)
                            }
                            ibPlay.setOnClickListener(listener)
                            view.setOnClickListener(listener)
                            ibVoteStar.setOnClickListener(listener)
                        }
                    }
                } // holder
            } // VT_RINGTONE
            VT_COPYRIGHT -> {
                val holder:CopyrightViewHolder
                if (convertViewM == null) {
                    val newView = inflater.inflate(R.layout.item_copyright, parent, false)
                    holder = CopyrightViewHolder(newView)
                    newView.tag = holder
                    convertViewM = newView
                } else holder = convertViewM.tag as CopyrightViewHolder
            }

            else -> throw IllegalArgumentException("no view holder for view type: ${getItemViewType(position)}")
        }
        // Non-null here, because each type branch either inflated a view or reused convertView.
        return convertViewM!!
    } // getView


    /**
     * Voting needs the network; without it a toast shows and nothing changes. On success the count
     * and star on this holder are updated directly, without notifyDataSetChanged.
     */
    private fun toggleVote(item:RingtoneData, viewHolder:RingtoneViewHolder) {
        if (!model.isNetworkAvailable(this@RingtonesAdapter.activity)) {
            Toast.makeText(this@RingtonesAdapter.activity, R.string.no_internet, Toast.LENGTH_SHORT).show()
        } else {
            val votesNum = model.toggleVote(item)
            viewHolder.tvVotesCount.text = formatCounts(votesNum)
            setVoteStar(item, viewHolder)
        }
    }

    /**
     * The star is yellow for free items and green for paid ones. It is filled when prefs has a
     * vote recorded for the item id.
     */
    private fun setVoteStar(item:RingtoneData, viewHolder:RingtoneViewHolder) {
        viewHolder.ibVoteStar.apply {
            setImageResource(
                    if (item.isFree) {
                        if (prefs.voted(item.id)) R.drawable.star_yellow_filled
                        else R.drawable.star_yellow_empty
                    } else {
                        if (prefs.voted(item.id)) R.drawable.star_green_filled
                        else R.drawable.star_green_empty

                    }
            )
        }
    }


    /**
     * Positions at or past the list size belong to the footer and get a new default RingtoneData
     * instead of throwing. With 3 ringtones, position 3 returns the default.
     */
    override fun getItem(position: Int): RingtoneData {
        return if (position < ringtones.size) ringtones[position]
        else RingtoneData()
    }
    // one extra row at the end for the copyright footer
    override fun getCount(): Int = ringtones.size + 1
    override fun getViewTypeCount(): Int = viewTypes.size

    override fun getItemViewType(position: Int): Int = if (position < ringtones.size) VT_RINGTONE else VT_COPYRIGHT
    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Keeps the given list reference as it is and redraws every row.
     */
    fun setRingtones(list: List<RingtoneData>) {
        this.ringtones = list
        notifyDataSetChanged()
    }

    /**
     * Looks up the row's child views once per inflated view, so rebinding a recycled row skips
     * findViewById.
     */
    private class RingtoneViewHolder(var view: View) {
        val playButtonContainer: FrameLayout = view.findViewById(R.id.playButtonContainer)
        val playButtonProgress: ProgressBar = view.findViewById(R.id.playProgressBar)
        val ibPlay: ImageButton = view.findViewById(R.id.ibPlay)
        val tvName: TextView = view.findViewById(R.id.tvName)
        val ibVoteStar: ImageView = view.findViewById(R.id.ibVoteStar)
        val tvVotesCount: TextView = view.findViewById(R.id.tvVotesCount)
        val ivChosen: ImageView = view.findViewById(R.id.ivChosen)
    }

}
