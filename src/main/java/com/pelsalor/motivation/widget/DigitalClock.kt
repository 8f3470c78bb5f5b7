/*
 * A text view whose tick runnable redraws the current time each second while live and attached;
 * attaching starts the tick and detaching stops it.
 */
package com.pelsalor.motivation.widget

import android.content.Context
import android.text.format.DateFormat
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import java.util.Calendar

/**
 * Shows a time in the device's 12- or 24-hour format; live, it follows the clock, otherwise it
 * keeps the time given to updateTime.
 */
class DigitalClock(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    private var live = true

    private val tick = object : Runnable {
        override fun run() {
            updateTime(Calendar.getInstance())
            postDelayed(this, 1000)
        }
    }

    fun setLive(live: Boolean) {
        this.live = live
        // Removing first keeps at most one tick chain, so repeated setLive(true) calls do not
        // double the rate.
        removeCallbacks(tick)
        if (live && isAttachedToWindow) tick.run()
    }

    fun updateTime(calendar: Calendar) {
        // 14:05 shows as "14:05" in 24-hour mode and as "2:05 PM" otherwise.
        val pattern = if (DateFormat.is24HourFormat(context)) "H:mm" else "h:mm a"
        text = DateFormat.format(pattern, calendar)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (live) tick.run()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(tick)
        super.onDetachedFromWindow()
    }
}
