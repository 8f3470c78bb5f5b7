/*
 * Lists alarms in a RecyclerView and, unless ads are turned off in prefs, inserts up to two native
 * ad rows at adapter positions 2 and 11. getItemCount, getItemViewType and getItem all depend on
 * whether each ad manager currently has an ad. Adapter positions are therefore translated back to
 * alarm indices by subtracting the ad rows placed before them. Both managers share one listener
 * that rebinds the whole list when an ad loads or fails, so those counts are recomputed. Row
 * clicks and switch toggles are reported through Callback.
 */
package com.pelsalor.motivation.adapter

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.formats.MediaView
import com.pelsalor.motivation.ads.NativeAdManager
import com.pelsalor.motivation.ads.nativetemplates.TemplateView
import com.pelsalor.motivation.app.app
import com.pelsalor.motivation.app.prefs
import com.pelsalor.motivation.data.AlarmData
import com.pelsalor.motivation.R

class AlarmsAdapter constructor(private val activity: Activity,
                                private val callback: Callback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {

        /**
         * These are adapter positions, not alarm indices.
         */
        private const val NATIVE_1_POSITION = 2
        private const val NATIVE_2_POSITION = 11

        const val VIEW_TYPE_ITEM = 1
        const val VIEW_TYPE_NATIVE = 2
    }


    private val inflater = LayoutInflater.from(activity)

    /**
     * Both managers share this listener. Either outcome can change hasAd, and with it the item
     * count and view types, so both rebind everything.
     */
    private val nativeAdListener = object : NativeAdManager.Callback {
        override fun onNativeLoaded() {
            notifyDataSetChanged()

        }

        override fun onNativeFailedToLoad() {
            notifyDataSetChanged()

        }

    }

    private val nativeAdManager1: NativeAdManager by lazy {
        NativeAdManager(activity, nativeAdListener)
    }
    private val nativeAdManager2: NativeAdManager by lazy {
        NativeAdManager(activity, nativeAdListener)
    }

    private val alarmManager: AlarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * A snapshot of the stored alarms. refresh reloads it and rebinds, but the ad managers are
     * started only in init, based on the alarm count at construction.
     */
    private var alarms = app.getAllAlarms()
    fun refresh() {
        alarms = app.getAllAlarms()
        notifyDataSetChanged()
    }

    init {
        // Touching a lazy manager creates it. The first is started only with at least 2 alarms,
        // and the second with at least 4.
        if (!prefs.areAdsOff) {
            if (alarms.size >= 2)
                nativeAdManager1

            if (alarms.size >= 4)
                nativeAdManager2

        }

    }

    interface Callback {

        fun onItemClick(alarmData: AlarmData)

        /**
         * Gets called when an alarm is enabled or disabled
         */
        fun onAlarmToggle()

        /**
         * Gets called when an alarm is enabled
         */
        fun onAlarmEnabled(timeInMillis: Long)
    }

    inner class NativeAdViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val templateView: TemplateView = v.findViewById(R.id.nativeAd)
        val mediaView: MediaView = v.findViewById(R.id.media_view)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            when (viewType) {
                VIEW_TYPE_ITEM -> RowHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_alarm, parent, false))
                VIEW_TYPE_NATIVE -> NativeAdViewHolder(inflater.inflate(R.layout.item_native, parent, false))
                else -> NativeAdViewHolder(parent)
            }


    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

        when (getItemViewType(position)) {
            VIEW_TYPE_ITEM ->
                (viewHolder as RowHolder).let { vh ->
                    val alarm = getItem(position)
                    vh.itemView.setOnClickListener { callback.onItemClick(alarm) }

                    // Set the clock
                    vh.digitalClock.setLive(false)
                    val time = alarm.time
                    vh.digitalClock.updateTime(time)

                    // Set the repeat textview
                    val daysOfWeekStr = alarm.daysString
                    vh.daysOfWeek.text = daysOfWeekStr

                    // Set the name textview
                    if (alarm.name.isNotEmpty()) {
                        vh.label.text = alarm.name
                        vh.label.visibility = View.VISIBLE
                    } else {
                        vh.label.visibility = View.GONE
                    }

                    // The divider appears only when both a label and repeat text are shown.
                    if (alarm.name.isNotEmpty() && daysOfWeekStr.isNotEmpty()) {
                        vh.divider.visibility = View.VISIBLE
                    } else {
                        vh.divider.visibility = View.GONE
                    }

                    // Place a toggle button for enabling/disabling the alarm
                    vh.enable.setOnCheckedChangeListener(null)
                    // The old listener was cleared just before, so setting the state of a recycled
                    // row does not report a toggle for the alarm it showed earlier.
                    vh.enable.isChecked = alarm.isEnabled
                    vh.enable.setOnCheckedChangeListener { _, isChecked ->
                        alarm.setEnabled(activity, alarmManager, isChecked)
                        callback.onAlarmToggle()
                        if (isChecked) {
                            // onAlarmEnabled follows onAlarmToggle and fires only when the alarm
                            // has a next occurrence.
                            alarm.getNext()?.let { callback.onAlarmEnabled(it.timeInMillis) }
                        }
                    }
                }
            VIEW_TYPE_NATIVE ->
                (viewHolder as NativeAdViewHolder).let { vh ->
                    when (position) {
                        NATIVE_1_POSITION -> {
                            // The first ad slot hides the media view, and the second shows it.
                            nativeAdManager1.populate(vh.templateView)
                            vh.mediaView.visibility = View.GONE
                        }
                        NATIVE_2_POSITION -> {
                            vh.templateView
                            nativeAdManager2.populate(vh.templateView)

                            vh.mediaView.visibility = View.VISIBLE

                        }

                    }
                }
        }
    }

    /**
     * Maps an adapter position to an alarm index by subtracting each loaded ad row placed before
     * it. Example with ads on, 12 alarms and both ads loaded: position 5 gives index 4, and
     * position 13 gives 11, the last alarm.
     */
    private fun getItem(position: Int): AlarmData {
        if (prefs.areAdsOff) {
            return  alarms[position]
        }

        // Position 11 falls in this range, but it reaches this line only when the second manager
        // has no ad; otherwise it is typed as an ad row.
        if (NATIVE_1_POSITION < position && NATIVE_2_POSITION >= position) {
            val newPosition = if (nativeAdManager1.hasAd()) position - 1 else position
            return alarms[newPosition]
        }
        if (position > NATIVE_2_POSITION) {
            var newPosition = position
            if (nativeAdManager1.hasAd()) {
                newPosition -= 1
            }

            if (nativeAdManager2.hasAd()) {
                newPosition -= 1
            }
            return alarms[newPosition]
        }
        return alarms[position]
    }

    /**
     * Example: ads on, 5 alarms and only the first ad loaded gives 6 rows, with the ad at position
     * 2.
     */
    override fun getItemCount(): Int {
        if (prefs.areAdsOff) {
            return  alarms.size
        }

        var c = 0
        // The first ad needs two alarms ahead of position 2.
        if (alarms.size >= 2 && nativeAdManager1.hasAd()) {
            c++
        }

        // The second ad is counted once the alarms plus the first ad fill positions 0 through 10.
        if (alarms.size + c >= NATIVE_2_POSITION && nativeAdManager2.hasAd()) {
            c++
        }
        return alarms.size + c

    }

    /**
     * A slot position is typed as an ad only while its manager has an ad loaded; otherwise an
     * alarm row takes that position.
     */
    override fun getItemViewType(position: Int): Int =
            when {
                position == NATIVE_1_POSITION && nativeAdManager1.hasAd() -> VIEW_TYPE_NATIVE
                position == NATIVE_2_POSITION && nativeAdManager2.hasAd() -> VIEW_TYPE_NATIVE
                else -> VIEW_TYPE_ITEM
            }

}
