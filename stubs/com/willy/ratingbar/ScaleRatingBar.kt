// Stand-in for willy's ScaleRatingBar: a plain android.widget.RatingBar with a Kotlin-lambda rating listener.
package com.willy.ratingbar

import android.content.Context
import android.util.AttributeSet
import android.widget.RatingBar

class ScaleRatingBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RatingBar(context, attrs) {

    /** Called with (this bar, new rating, whether the user changed it). */
    fun setOnRatingChangeListener(listener: (ScaleRatingBar, Float, Boolean) -> Unit) {
        onRatingBarChangeListener = OnRatingBarChangeListener { _, rating, fromUser -> listener(this, rating, fromUser) }
    }
}
