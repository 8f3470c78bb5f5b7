/*
 * Exercises the alarm-sound chooser opened from DetailsActivity: a storage permission request,
 * tabs whose number depends on that permission, the lists of device sounds and music read through
 * a fake media provider, picking and saving a sound, and playing a preview. The fake provider
 * answers every query on the "media" authority. Tests that need list rows register it before the
 * activity opens.
 */
package com.pelsalor.motivation

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.pelsalor.motivation.activity.DetailsActivity
import com.pelsalor.motivation.dialogs.soundChooserDialog.AlarmSoundChooserFragment
import com.pelsalor.motivation.dialogs.soundChooserDialog.SoundChooserDialog
import com.pelsalor.motivation.dialogs.soundChooserDialog.UserSoundChooserFragment
import com.pelsalor.motivation.viewModel.RingtonesActivityVM
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

class SoundChooserTest : AppTest() {
    /** The device's media store: alarm sounds on the internal volume, music files on the external one. */
    private val media = object : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, sel: String?, args: Array<String>?, order: String?): Cursor {
            // A null projection yields a cursor with only an "_id" column.
            val cols = projection ?: arrayOf("_id")
            val c = MatrixCursor(cols)
            // A query that asks for "_data" is treated as the music query and gets rows of name,
            // path and MIME type. Only Song.mp3 is expected to reach the list.
            if ("_data" in cols) listOf(
                arrayOf("Song.mp3", "/sdcard/Music/Song.mp3", "audio/mpeg"),
                arrayOf("Clip.aac", "/sdcard/Music/Clip.aac", "audio/mp4"),
                arrayOf("Beat", "/sdcard/Music/Beat", "audio/aac")
            ).forEach { c.addRow(it) }
            else if ("internal" in uri.toString()) listOf("7" to "Beep", "8" to "Chime").forEach { (id, title) ->
                c.addRow(cols.map { if (it == "_id") id else title }.toTypedArray())
            }
            return c
        }
        // The fake provider handles no writes: type lookups give null, and insert, delete and
        // update do nothing.
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, sel: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<String>?) = 0
    }

    private fun details() = Robolectric.buildActivity(DetailsActivity::class.java,
        Intent(app, DetailsActivity::class.java).putExtra("EXTRA_ALARM_ID", 0)).setup().get()

    /**
     * Gives null when no chooser dialog is attached, which is how a closed dialog is detected.
     */
    private fun DetailsActivity.chooser() =
        supportFragmentManager.fragments.filterIsInstance<SoundChooserDialog>().firstOrNull()

    private fun titles(list: RecyclerView): List<String> {
        // RecyclerView only creates row views after a measure and a layout. Here 0 is an
        // UNSPECIFIED measure spec, and the 1000x2000 bounds leave room for every row, so all
        // titles are read.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }
    }

    @Test
    fun alarmSoundAsksPermissionThenListsDeviceSoundsAndMusicAndPickingOneSetsTheSound() {
        // Registering under "media" sends MediaStore URIs to the fake provider.
        ShadowContentResolver.registerProviderInternal("media", media)
        val activity = details()
        activity.findViewById<View>(R.id.bAlarmSound).performClick()
        idle()
        // Without the permission, the first tap only requests WRITE_EXTERNAL_STORAGE and opens no
        // chooser.
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.findViewById<View>(R.id.bAlarmSound).performClick()
        idle()
        val dialog = activity.chooser()!!
        val view = dialog.requireView()
        assertEquals(3, view.findViewById<TabLayout>(R.id.tabLayout).tabCount)
        // Switching to the last tab makes the pager build the later pages, so both list fragments
        // are found below.
        view.findViewById<ViewPager>(R.id.viewPager).currentItem = 2
        idle()
        val pages = dialog.childFragmentManager.fragments
        val alarmList = pages.filterIsInstance<AlarmSoundChooserFragment>().single().requireView().findViewById<RecyclerView>(R.id.recycler)
        val musicList = pages.filterIsInstance<UserSoundChooserFragment>().single().requireView().findViewById<RecyclerView>(R.id.recycler)
        assertEquals(listOf("Beep", "Chime"), titles(alarmList))
        assertEquals(listOf("Song.mp3"), titles(musicList))

        // Tapping a row picks that sound, updates the label and closes the dialog.
        musicList.getChildAt(0).performClick()
        idle()
        assertEquals("Song.mp3", activity.findViewById<TextView>(R.id.tvAlarmSound).text.toString())
        assertEquals(null, activity.chooser())
        activity.findViewById<View>(R.id.bSave).performClick()
        assertTrue(activity.isFinishing)
        // The stored sound URL is the "_data" path, not the shown name, and it survives a restart
        // once saved.
        assertEquals("/sdcard/Music/Song.mp3", restartApp().getAlarm(0)!!.sound!!.url)
    }

    @Test
    fun deniedPermissionOpensTheChooserWithTwoTabsAndAGrantWithThree() {
        val activity = details()
        activity.findViewById<View>(R.id.bAlarmSound).performClick()
        // The result is delivered directly with request code 1, the code the activity is assumed
        // to use.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals(2, activity.chooser()!!.requireView().findViewById<TabLayout>(R.id.tabLayout).tabCount)
        // Dismissing the first dialog lets chooser() find the new one opened after the grant.
        activity.chooser()!!.dismiss()
        idle()

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertEquals(3, activity.chooser()!!.requireView().findViewById<TabLayout>(R.id.tabLayout).tabCount)
    }

    @Test
    fun tappingASoundsIconPlaysItAndTappingAgainPausesIt() {
        ShadowContentResolver.registerProviderInternal("media", media)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = details()
        activity.findViewById<View>(R.id.bAlarmSound).performClick()
        idle()
        val page = activity.chooser()!!.childFragmentManager.fragments.filterIsInstance<AlarmSoundChooserFragment>().single()
        // Child 1 is the "Chime" row, the second of the internal sounds.
        val icon = page.requireView().findViewById<RecyclerView>(R.id.recycler).getChildAt(1).findViewById<View>(R.id.icon)
        // Scoped to the activity, so this is the same ViewModel the chooser uses, and isPlaying is
        // keyed by title.
        val model = ViewModelProvider(activity)[RingtonesActivityVM::class.java]
        icon.performClick()
        idle()
        assertTrue(model.isPlaying("Chime"))
        icon.performClick()
        idle()
        assertFalse(model.isPlaying("Chime"))
    }
}
