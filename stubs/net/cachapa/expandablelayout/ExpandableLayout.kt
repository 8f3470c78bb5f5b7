// Stand-in for cachapa's ExpandableLayout: a FrameLayout that is GONE when collapsed and VISIBLE when
// expanded, optionally animating the expansion fraction (reported to the listener) in between.
package net.cachapa.expandablelayout

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.Interpolator
import android.widget.FrameLayout
import net.cachapa.expandablelayout.util.FastOutSlowInInterpolator

/**
 * Unlike cachapa's library, this stub ignores the XML attributes in attrs (initial expanded state,
 * duration, parallax, orientation), handing them only to FrameLayout. It always starts collapsed,
 * always measures vertically, and offers no setDuration, so every animation runs for the fixed 300
 * ms.
 */
class ExpandableLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    interface OnExpansionUpdateListener {
        fun onExpansionUpdate(expansionFraction: Float, state: Int)
    }

    object State {
        const val COLLAPSED = 0
        const val COLLAPSING = 1
        const val EXPANDING = 2
        const val EXPANDED = 3
    }

    var interpolator: Interpolator = FastOutSlowInInterpolator()

    private var listener: OnExpansionUpdateListener? = null
    private var animator: ValueAnimator? = null
    private var fraction = 0f
    private var state = State.COLLAPSED

    val isExpanded: Boolean get() = state == State.EXPANDING || state == State.EXPANDED

    init {
        visibility = GONE
    }

    fun setOnExpansionUpdateListener(listener: OnExpansionUpdateListener) {
        this.listener = listener
    }

    fun setExpanded(expanded: Boolean, animate: Boolean) {
        if (expanded == isExpanded) return
        animator?.cancel()
        animator = null
        val target = if (expanded) 1f else 0f
        if (!animate) {
            update(target, if (expanded) State.EXPANDED else State.COLLAPSED)
            return
        }
        animator = ValueAnimator.ofFloat(fraction, target).apply {
            interpolator = this@ExpandableLayout.interpolator
            duration = ANIMATION_MS
            addUpdateListener { update(it.animatedValue as Float, if (expanded) State.EXPANDING else State.COLLAPSING) }
            addListener(object : AnimatorListenerAdapter() {
                private var canceled = false
                override fun onAnimationCancel(animation: Animator) { canceled = true }
                override fun onAnimationEnd(animation: Animator) {
                    if (!canceled) update(target, if (expanded) State.EXPANDED else State.COLLAPSED)
                }
            })
        }
        state = if (expanded) State.EXPANDING else State.COLLAPSING
        animator!!.start()
    }

    private fun update(fraction: Float, state: Int) {
        this.fraction = fraction
        this.state = state
        visibility = if (fraction == 0f) GONE else VISIBLE
        requestLayout()
        listener?.onExpansionUpdate(fraction, state)
    }

    /** While it animates, the measured height is the content height times the fraction. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (fraction < 1f) setMeasuredDimension(measuredWidth, Math.round(measuredHeight * fraction))
    }

    private companion object {
        const val ANIMATION_MS = 300L
    }
}
