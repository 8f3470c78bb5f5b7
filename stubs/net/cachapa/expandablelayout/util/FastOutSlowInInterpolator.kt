// Stand-in for cachapa's FastOutSlowInInterpolator: hands on to androidx's.
package net.cachapa.expandablelayout.util

class FastOutSlowInInterpolator : androidx.interpolator.view.animation.FastOutSlowInInterpolator()
