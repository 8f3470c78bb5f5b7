/*
 * Launches the main screen under Robolectric, lays it out at a fixed 1080 by 1920 pixel size and
 * prints what a user would see: each alarm row, the next-alarm text and snooze button when they
 * are visible, and whether the optimisation hint dialog is open. It then draws the whole window
 * into a bitmap of the same size and writes it as a PNG. Layout has to come before the list is
 * read, because the RecyclerView only has child rows once it is laid out. It also has to come
 * before drawing, which needs the measured size.
 */
package com.pelsalor.motivation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelsalor.motivation.activity.MainActivity
import com.pelsalor.motivation.adapter.RowHolder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: Robolectric, the host, creates RingApp from the manifest and launches MainActivity;
 * this prints the alarm list as it shows and saves a picture of the window to target/start.png.
 * Run it with `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the work the activity posted to the main thread during setup, so the list and any
        // dialog reflect it before anything is read.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        root.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
        )
        root.layout(0, 0, 1080, 1920)

        val list = activity.findViewById<RecyclerView>(R.id.rvAlarms)
        println("Alarms:")
        for (i in 0 until list.childCount) {
            // Children that are not alarm rows are skipped.
            val holder = list.getChildViewHolder(list.getChildAt(i)) as? RowHolder ?: continue
            val onOff = if (holder.enable.isChecked) "on" else "off"
            println("  ${holder.digitalClock.text}  [${holder.daysOfWeek.text}]  ${holder.label.text}  $onOff")
        }
        printIfShown("Next alarm", activity.findViewById<TextView>(R.id.tvTimer))
        printIfShown("Snooze", activity.findViewById<Button>(R.id.bStopSnooze))
        if (activity.supportFragmentManager.findFragmentByTag("optimization_hint") != null) {
            println("The optimisation hint is open over the list.")
        }

        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val picture = File("target/start.png")
        // use closes the stream even if compress fails; the path is relative to the working
        // directory of the test run.
        picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: ${picture.absolutePath}")
    }

    private fun printIfShown(title: String, view: TextView) {
        // isShown is false if this view or any of its parents is hidden, so hidden parts print
        // nothing; a Button works here because it is a TextView.
        if (view.isShown) println("$title: ${view.text}")
    }
}
