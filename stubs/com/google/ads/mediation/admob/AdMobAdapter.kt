// Stand-in for the AdMob mediation adapter class: only used as the key of AdRequest network extras.
package com.google.ads.mediation.admob

class AdMobAdapter
