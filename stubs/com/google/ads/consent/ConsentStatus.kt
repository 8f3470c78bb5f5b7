// Stand-in for the Google consent SDK's ConsentStatus: the user's ad-personalization choice.
package com.google.ads.consent

enum class ConsentStatus { PERSONALIZED, NON_PERSONALIZED, UNKNOWN }
