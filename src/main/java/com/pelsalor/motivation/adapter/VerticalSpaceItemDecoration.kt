/*
 * Adds a fixed gap under each RecyclerView row by setting only the bottom offset, so the top, left
 * and right offsets stay zero.
 */
package com.pelsalor.motivation.adapter

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves heightPx of space below every row.
 */
class VerticalSpaceItemDecoration(private val heightPx: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.bottom = heightPx
    }
}
