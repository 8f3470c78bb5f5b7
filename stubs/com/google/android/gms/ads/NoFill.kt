// Helper of the Google Mobile Ads SDK stand-ins: posts the "no fill" end of a load on the main looper.
package com.google.android.gms.ads

import android.os.Handler
import android.os.Looper

internal object NoFill {
    const val ERROR_CODE_NO_FILL = 3

    fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }
}
