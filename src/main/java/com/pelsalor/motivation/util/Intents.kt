/*
 * Helpers that start outside activities for links, rating and mail, each catching a missing
 * handler. rate falls back to the web store page, and autoStartIntent only picks an intent without
 * starting it.
 */
package com.pelsalor.motivation.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.pelsalor.motivation.R

fun Context.openUrl(url: String) {
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
    }
}

/**
 * Opens this app's store page, in the store app where there is one.
 */
fun Activity.rate() {
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
    } catch (e: ActivityNotFoundException) {
        openUrl("https://play.google.com/store/apps/details?id=$packageName")
    }
}

fun Activity.sendMailTo(text: String) {
    // A mailto: URI with no address leaves the recipient for the user to fill in.
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
        .putExtra(Intent.EXTRA_TEXT, text)
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
    }
}

/**
 * The settings screen that lets this app run in the background, or null where none resolves.
 */
val Activity.autoStartIntent: Intent?
    get() {
        val candidates = mutableListOf<Intent>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            candidates.add(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
        }
        candidates.add(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        // Candidates are tried in order: on Android M and later the battery optimisation list
        // comes first, then the app details screen.
        return candidates.firstOrNull { it.resolveActivity(packageManager) != null }
    }
