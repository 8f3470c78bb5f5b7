// Stand-in for the Google Mobile Ads SDK's NativeAdOptions: carries no options.
package com.google.android.gms.ads.formats

class NativeAdOptions private constructor() {
    class Builder {
        fun build(): NativeAdOptions = NativeAdOptions()
    }
}
