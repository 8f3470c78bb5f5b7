/*
 * Lazy top-level shortcuts to RingApp's prefs and instance; reading either before onCreate throws.
 */
package com.pelsalor.motivation.app

val prefs: Prefs by lazy { RingApp.prefs!! }

val app: RingApp by lazy { RingApp.instance!! }
