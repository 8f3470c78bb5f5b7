/*
 * Checks and requests WRITE_EXTERNAL_STORAGE under STORAGE_REQUEST_CODE. requestStoragePermission
 * shows an explanatory dialog first when the system says a rationale is due, and otherwise asks at
 * once. Both routes end in ActivityCompat.requestPermissions, whose result the caller passes to
 * isStoragePermissionsGranted. Each check that finds a permission granted also clears its
 * denied-forever flag in prefs.
 */
package com.pelsalor.motivation.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.pelsalor.motivation.R
import com.pelsalor.motivation.app.prefs

/**
 * The activity's result callback must compare against this same code.
 */
const val STORAGE_REQUEST_CODE = 1

private val PERMISSIONS_STORAGE = arrayOf(
    Manifest.permission.WRITE_EXTERNAL_STORAGE
)

fun hasStoragePermissions(context: Context) = hasPermissions(context, PERMISSIONS_STORAGE)

fun requestStoragePermission(activity: Activity) {
    var shouldShowReasoning = false
    // return@forEach only skips to the next element, not out of the loop; the outcome is unchanged
    // because the flag is only ever set to true.
    PERMISSIONS_STORAGE.forEach {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, it)) {
            shouldShowReasoning = true
            return@forEach
        }
    }
    if (shouldShowReasoning) {
        showStoragePermissionRational(activity)
    } else {
        ActivityCompat.requestPermissions(
            activity, PERMISSIONS_STORAGE,
            STORAGE_REQUEST_CODE
        )
    }
}

fun isStoragePermissionsGranted(requestCode: Int, grantResults: IntArray): Boolean {
    // Only index 0 is checked, which covers the whole array while it holds one permission. Trace:
    // code 1 with [GRANTED] gives true; code 1 with an empty array, as from a cancelled request,
    // fails the size check and gives false.
    return requestCode == STORAGE_REQUEST_CODE
            && grantResults.size == PERMISSIONS_STORAGE.size
            && grantResults[0] == PackageManager.PERMISSION_GRANTED
}

/**
 * An empty list yields true; otherwise the loop stops at the first permission not granted.
 */
private fun hasPermissions(ctx: Context, permissionList: Array<String>): Boolean {
    for (permission in permissionList) {
        if (!hasPermission(ctx, permission)) {
            return false
        }
    }
    return true
}

private fun hasPermission(ctx: Context, permission: String): Boolean {
    return (ContextCompat.checkSelfPermission(
        ctx, permission
    ) == PackageManager.PERMISSION_GRANTED).also {
        if (it) {
            // This side effect runs on every check that finds the permission granted, not only
            // after a request.
            prefs.setIsPermissionDeniedForever(permission, false)
        }
    }
}

fun isPermissionsGranted(permissionsToGrant: Array<String>, grantResults: IntArray): Boolean {
    // Mismatched sizes give false; two empty arrays pass and give true.
    if (permissionsToGrant.size != grantResults.size) return false
    permissionsToGrant.forEachIndexed { idx, _ ->
        if (grantResults[idx] != PackageManager.PERMISSION_GRANTED) return false
    }
    return true
}

/**
 * The positive button sends the same request as the direct path. Cancel dismisses without
 * requesting, so no result callback follows.
 */
private fun showStoragePermissionRational(act: Activity) {
    AlertDialog.Builder(act)
        .setMessage(act.getString(R.string.storage_permissions_explanation))
        .setTitle(R.string.storage_permissions_title)
        .setPositiveButton(
            R.string.ok
        ) { dialogInterface, _ ->
            ActivityCompat.requestPermissions(
                act,
                PERMISSIONS_STORAGE,
                STORAGE_REQUEST_CODE
            )
            dialogInterface.dismiss()
        }
        .setNegativeButton(
            R.string.cancel
        ) { dialogInterface, _ -> dialogInterface.dismiss() }
        .create()
        .show()
}
