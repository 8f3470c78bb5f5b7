/*
 * A dialog for picking a countdown length in hours and minutes, reported back as a single
 * millisecond value. newInstance stores the current remaining time in the arguments and attaches a
 * callback. onViewCreated reads that time lazily to preset the two number pickers, using 0 h 15
 * min when it is zero. Pressing OK adds hours times HOUR_MS to minutes times MINUTE_MS, passes the
 * sum to the callback and dismisses the dialog.
 */
package com.pelsalor.motivation.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.pelsalor.motivation.R
import com.pelsalor.motivation.app.HOUR_MS
import com.pelsalor.motivation.app.MINUTE_MS
import com.pelsalor.motivation.app.hours
import com.pelsalor.motivation.app.minutes
import kotlinx.android.synthetic.main.dialog_timer_countdown_picker.view.*

class TimerPickerDialogFragment : DialogFragment() {
    // Read once, on first access. Missing arguments or a missing key both give 0, which
    // onViewCreated treats as no time set.
    private val timeLeftMs by lazy { arguments?.getLong(EK_TIME_LEFT, 0L) ?: 0L }
    // Set only by newInstance and kept in a field rather than in the arguments bundle; while it is
    // null, OK only dismisses the dialog.
    private var callback: Callback? = null

    companion object {
        private const val EK_TIME_LEFT = "time_left"
        private const val HOURS_MIN = 0
        /**
         * The hours run from 0 to 12 and the minutes from 0 to 59, so the largest pick is 12 h 59
         * min.
         */
        private const val HOURS_MAX = 12
        private const val MINUTES_MIN = 0
        private const val MINUTES_MAX = 59
        private const val DEFAULT_HOURS = 0
        private const val DEFAULT_MINUTES = 15

        internal fun newInstance(timeLeftMs: Long, callback: Callback) =
            TimerPickerDialogFragment().apply {
                arguments = bundleOf(EK_TIME_LEFT to timeLeftMs)
                this.callback = callback
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.dialog_timer_countdown_picker, container, false)
        // A transparent window background leaves the inflated layout to draw the dialog's visible
        // background.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return v
    }

    interface Callback {
        fun onCountdownTimePicked(ms: Long)
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        v.findViewById<Button>(R.id.bOk).setOnClickListener {
            // The values come from the fragment's current view; if that view is null the callback
            // is skipped but the dialog still closes.
            view?.run {
                // For example, 1 on npHours and 30 on npMinutes gives HOUR_MS + 30 * MINUTE_MS.
                callback?.onCountdownTimePicked(
                    npHours.value * HOUR_MS + npMinutes.value * MINUTE_MS
                )
            }
            dismiss()
        }
        // Zero remaining time presets 0 h 15 min; otherwise the hours() and minutes() of
        // timeLeftMs supply the presets.
        val (hours, minutes) = if (timeLeftMs == 0L) {
            DEFAULT_HOURS to DEFAULT_MINUTES
        } else {
            timeLeftMs.hours().toInt() to timeLeftMs.minutes().toInt()
        }
        // The bounds are set before value because NumberPicker clamps a new value into its current
        // min/max range.
        v.npHours.minValue = HOURS_MIN
        v.npHours.maxValue = HOURS_MAX
        v.npHours.value = hours
        v.npMinutes.minValue = MINUTES_MIN
        v.npMinutes.maxValue = MINUTES_MAX
        v.npMinutes.value = minutes
    }

}
