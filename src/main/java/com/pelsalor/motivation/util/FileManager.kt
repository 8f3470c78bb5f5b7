/*
 * Helpers for external storage state, ringtone and app-private file paths, and copying a raw
 * resource into the public Music directory. copyRawToMusic streams the resource into
 * getRingtoneFile(fileName) in 1 KB chunks, then asks the media scanner to index the copy so other
 * apps can see it. I/O failures are printed and swallowed, so callers get no signal of failure.
 */
package com.pelsalor.motivation.util

import android.content.ContentResolver
import android.content.Context
import android.media.MediaScannerConnection
import android.os.Environment

import com.pelsalor.motivation.app.app

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

/**
 * A read-only mount counts as readable below but not as writable here.
 */
fun isExternalStorageWritable(): Boolean = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED

fun isExternalStorageReadable(): Boolean =
    Environment.getExternalStorageState() in setOf(Environment.MEDIA_MOUNTED, Environment.MEDIA_MOUNTED_READ_ONLY)

fun getRingtoneFile(fileNameWithExtension: String): File =
    File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), fileNameWithExtension)

fun copyRawToMusic(context: Context, resourceId: Int, fileName: String) {
    try {
        val input = context.resources.openRawResource(resourceId)
        val file = getRingtoneFile(fileName)
        // The finally below is not yet in effect, so input is closed here before the exception
        // reaches the outer catch.
        val out = try { FileOutputStream(file) } catch (e: IOException) { input.close(); throw e }
        val buff = ByteArray(1024)
        var read: Int
        try {
            // The loop ends when read returns -1 at end of stream; each pass writes only the
            // `read` bytes actually filled.
            while (input.read(buff).also { read = it } > 0) {
                out.write(buff, 0, read)
            }
            val filePath = file.absolutePath
            // Scanning is reached only when the whole copy succeeded.
            scanFile(context, filePath)
        } finally {
            input.close()
            out.close()
        }
    } catch (e: FileNotFoundException) {
        e.printStackTrace()
    } catch (e: IOException) {
        e.printStackTrace()
    }
}

fun scanFile(context: Context, path: String) {
    // The scan is asynchronous and its callback ignores the result, so this returns before
    // indexing finishes.
    MediaScannerConnection.scanFile(context, arrayOf(path), null) { _, _ -> }
}

/**
 * Unlike getRingtoneFile, this resolves inside the app's private files directory.
 */
fun getMusicFile(fileName: String): File = File(app.filesDir, fileName)

fun uriFromRaw(resId: Int): String =
    ContentResolver.SCHEME_ANDROID_RESOURCE + "://${app.packageName}/$resId"
