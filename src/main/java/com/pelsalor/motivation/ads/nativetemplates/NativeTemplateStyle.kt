/*
 * Holds an optional main background colour for a native ad template, made through Builder; a
 * Builder given no colour builds a style whose colour is null.
 */
package com.pelsalor.motivation.ads.nativetemplates

import android.graphics.drawable.ColorDrawable

/**
 * Colours of a TemplateView.
 */
class NativeTemplateStyle private constructor(val mainBackgroundColor: ColorDrawable?) {

    class Builder {
        private var mainBackgroundColor: ColorDrawable? = null

        fun withMainBackgroundColor(color: ColorDrawable) = apply { mainBackgroundColor = color }

        fun build() = NativeTemplateStyle(mainBackgroundColor)
    }
}
