/*
 * A frame layout with a single TextView added when it is built; setNativeAd copies the ad's
 * headline into that view, and a null ad leaves it empty.
 */
package com.pelsalor.motivation.ads.nativetemplates

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.formats.UnifiedNativeAd

/**
 * Shows the native ad it is given: its headline.
 */
class TemplateView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val headline = TextView(context).also { addView(it) }

    fun setNativeAd(nativeAd: UnifiedNativeAd?) {
        headline.text = nativeAd?.headline
    }
}
