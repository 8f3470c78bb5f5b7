package com.pelsalor.motivation.adapter

import android.view.View
import android.widget.TextView
import android.widget.ToggleButton

import androidx.recyclerview.widget.RecyclerView

import com.pelsalor.motivation.R
import com.pelsalor.motivation.widget.DigitalClock

/**
 * Caches the alarm row's child views; each lookup fails at creation if the layout holds a different
 * widget type under that id.
 */
class RowHolder(v: View) : RecyclerView.ViewHolder(v) {
    val digitalClock: DigitalClock = v.findViewById(R.id.list_row_digital_clock)
    val enable: ToggleButton = v.findViewById(R.id.list_row_on_off_switch)
    val daysOfWeek: TextView = v.findViewById(R.id.list_row_daysOfWeek)
    val label: TextView = v.findViewById(R.id.list_row_label)
    val divider: View = v.findViewById(R.id.divider)

}
