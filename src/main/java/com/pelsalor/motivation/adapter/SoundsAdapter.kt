/*
 * Shows the list of sounds as rows, each with a title and a play/pause icon. Tapping the icon asks
 * the view model to play that sound and toggles which row is marked as playing. Tapping elsewhere
 * on the row reports the sound as chosen and pauses the player. The adapter keeps the index of the
 * marked row in currentlyPlaying and rebinds the previously marked row, so that each row's look
 * follows model.isPlaying when it is bound again.
 */
package com.pelsalor.motivation.adapter

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.pelsalor.motivation.R
import com.pelsalor.motivation.data.SoundData
import com.pelsalor.motivation.viewModel.RingtonesActivityVM

class SoundsAdapter(
    private val sounds: List<SoundData>,
    private val context: Context,
    private val model: RingtonesActivityVM
) : RecyclerView.Adapter<SoundsAdapter.ViewHolder>() {

    /**
     * Index of the row shown as playing, or -1 when no row is marked.
     */
    private var currentlyPlaying = -1

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.icon)
        val title: TextView = itemView.findViewById(R.id.title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SoundsAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_sound, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sound = sounds[position]
        holder.title.text = sound.name

        holder.icon.setOnClickListener {
            model.playSound(context, sound.name, sound.uri)

            model.setPerceivedVolume(1f)

            // Tapping the marked row again clears the mark. Tapping row 5 while row 2 is marked
            // rebinds row 2 so it redraws as not playing, then marks row 5.
            if (currentlyPlaying == position) {
                currentlyPlaying = -1
            } else {
                if (currentlyPlaying >= 0) {
                    notifyItemChanged(currentlyPlaying)
                }
                currentlyPlaying = position
            }
            // Animates the icon from play to pause, or back, only for the tapped row.
            setPlaying(holder, currentlyPlaying == position, true)
        }

        holder.itemView.setOnClickListener {
            // While a holder is being removed or is not yet laid out, its position is NO_POSITION
            // (-1). Indexing sounds with it would fail, so the tap is ignored.
            if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            model.soundChosen(sounds[holder.adapterPosition])
            model.pausePlayer()
        }

        // Holders are recycled, so every bind must set both states. Otherwise a reused holder
        // would keep the colours and icon of the sound it showed before.
        if (model.isPlaying(sound.name)) {
            currentlyPlaying = position
            setPlaying(holder, true, false)
        } else {
            setPlaying(holder, false, false)
        }
    }

    /**
     * Tints the title and icon with the checked or unchecked colours; SRC_IN replaces the icon's
     * own colours with the tint. When animated, it plays the transition drawable. If that drawable
     * cannot be created, it uses the static pause or play image.
     */
    private fun setPlaying(holder: ViewHolder, isPlaying: Boolean, isAnimated: Boolean) {
        if (isPlaying) {
            holder.title.setTextColor(ContextCompat.getColor(context, R.color.text_checked_color))
            holder.icon.setColorFilter(ContextCompat.getColor(context, R.color.radio_checked_color), PorterDuff.Mode.SRC_IN)
        } else {
            val color = ContextCompat.getColor(context, R.color.unchecked_color)
            holder.title.setTextColor(color)
            holder.icon.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        }

        if (isAnimated) {
            val avd = AnimatedVectorDrawableCompat.create(context, if (isPlaying) R.drawable.ic_play_to_pause else R.drawable.ic_pause_to_play)
            if (avd != null) {
                holder.icon.setImageDrawable(avd)
                avd.start()
                return
            } else {
                holder.icon.setImageResource(if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
            }
        }

        // Reached for unanimated updates, as on bind, and sets the static icon for the state.
        holder.icon.setImageResource(if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
    }

    override fun getItemCount() = sounds.size
}
