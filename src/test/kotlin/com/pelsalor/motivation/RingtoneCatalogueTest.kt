/*
 * Tests the ringtone chooser dialog opened from the edit screen of alarm 0: listing, previewing,
 * voting, buying, downloading and choosing sounds, plus a survey vote. Votes and documents are
 * stored as JSON files under the firestore folder of the per-test copy that AppTest sets up, so
 * the tests seed and read those files directly. Every row helper idles first and takes the rows
 * from the ListView's laid-out children; the tall screen qualifier keeps every row laid out.
 * Network state is switched by clearing the shadow connectivity manager's active network and then
 * restoring it.
 */
package com.pelsalor.motivation

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.android.billingclient.api.Purchase
import com.pelsalor.motivation.activity.DetailsActivity
import com.pelsalor.motivation.app.prefs
import com.pelsalor.motivation.dialogs.soundChooserDialog.RingtonesFragment
import com.pelsalor.motivation.dialogs.soundChooserDialog.SoundChooserDialog
import com.pelsalor.motivation.util.getMusicFile
import com.pelsalor.motivation.viewModel.RingtonesActivityVM
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

@Config(qualifiers = "w400dp-h1400dp")
class RingtoneCatalogueTest : AppTest() {
    private lateinit var activity: DetailsActivity
    /**
     * Read with the activity as owner, so every read returns the one instance kept for this
     * activity.
     */
    private val model get() = ViewModelProvider(activity)[RingtonesActivityVM::class.java]
    private val firebase get() = File(System.getProperty("firebase.stub.dir")!!, "firestore")

    @Before
    fun openCatalogue() {
        // Storage permission is granted up front so downloads can be written; the permission test
        // takes it away again.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity = Robolectric.buildActivity(DetailsActivity::class.java,
            Intent(app, DetailsActivity::class.java).putExtra("EXTRA_ALARM_ID", 0)).setup().get()
        activity.findViewById<View>(R.id.bAlarmSound).performClick()
        idle()
    }

    private fun dialog() = activity.supportFragmentManager.fragments.filterIsInstance<SoundChooserDialog>().firstOrNull()

    private fun rows(): List<View> {
        idle()
        val list = dialog()!!.requireView().findViewById<ListView>(R.id.lvRingtones)
        // A ListView holds only the rows it has laid out, and entries without a name view are
        // skipped.
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<TextView>(R.id.tvName) != null }
    }

    private fun row(name: String) = rows().first { it.findViewById<TextView>(R.id.tvName).text == name }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * The drawable resource id that the image view was set from.
     */
    private fun View.image(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId
    private fun votes(id: String) = JSONObject(File(firebase, "ringtones/$id.json").readText()).getInt("votes")
    private fun soundLabel() = activity.findViewById<TextView>(R.id.tvAlarmSound).text.toString()

    @Test
    fun listsActiveRingtonesPlaysAFreeOneAndClickingItChoosesIt() {
        // Six rows, in this order, from the sample documents copied into the folder.
        assertEquals(listOf("JINGL 1", "JINGL 2", "JINGL 3", "JINGL 4", "JINGL 5", "Morning Bell"), rows().map { it.text(R.id.tvName) })

        row("JINGL 2").findViewById<View>(R.id.ibPlay).performClick()
        idle()
        assertTrue(model.isPlaying("jingle_2.wav"))
        // The volume bar previews the alarm's own sound; the jingle then loads again.
        activity.findViewById<SeekBar>(R.id.sbAlarmVolume).progress = 30
        idle()
        assertFalse(model.isPlaying("jingle_2.wav"))
        row("JINGL 2").findViewById<View>(R.id.ibPlay).performClick()
        idle()
        assertTrue(model.isPlaying("jingle_2.wav"))

        // Tapping a free row chooses it: the dialog closes and the edit screen shows the sound's
        // name.
        row("JINGL 2").performClick()
        idle()
        assertNull(dialog())
        assertEquals("JINGL 2", soundLabel())
    }

    @Test
    fun voteOnlineChangesCountStarAndStoredVotesAndOfflineOnlyToasts() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val online = cm.activeNetworkInfo
        // With no active network the vote only shows a toast, and both the shown count and the
        // stored votes stay at 12.
        shadowOf(cm).setActiveNetworkInfo(null)
        row("JINGL 1").findViewById<View>(R.id.ibVoteStar).performClick()
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
        assertEquals("12", row("JINGL 1").text(R.id.tvVotesCount))
        assertEquals(12, votes("jingle_1"))

        shadowOf(cm).setActiveNetworkInfo(online)
        row("JINGL 1").findViewById<View>(R.id.ibVoteStar).performClick()
        idle()
        // Online, the vote raises the shown count and the stored document by one and fills the
        // star.
        assertEquals("13", row("JINGL 1").text(R.id.tvVotesCount))
        assertEquals(R.drawable.star_yellow_filled, row("JINGL 1").image(R.id.ibVoteStar))
        assertEquals(13, votes("jingle_1"))

        // A second vote takes the first back.
        row("JINGL 1").findViewById<View>(R.id.ibVoteStar).performClick()
        idle()
        assertEquals("12", row("JINGL 1").text(R.id.tvVotesCount))
        assertEquals(R.drawable.star_yellow_empty, row("JINGL 1").image(R.id.ibVoteStar))
        assertEquals(12, votes("jingle_1"))
    }

    @Test
    fun paidRingtoneIsBoughtThenDownloadedThenChosen() {
        // The shop icon marks a ringtone that is not yet bought; tapping it buys nothing here and
        // the dialog stays open.
        assertEquals(R.drawable.shop, row("Morning Bell").image(R.id.ivChosen))
        row("Morning Bell").performClick()
        idle()
        assertFalse(prefs.isRingtoneBought("ringtone_morning_bell"))
        assertTrue(dialog() != null)

        val catalogue = dialog()!!.childFragmentManager.fragments.filterIsInstance<RingtonesFragment>().single()
        // Only the ringtone product is recorded as a bought ringtone; the removeads purchase is
        // left out.
        catalogue.onPurchasesUpdated(mutableListOf(Purchase("removeads", "t"), Purchase("ringtone_morning_bell", "token")))
        assertFalse(prefs.isRingtoneBought("removeads"))
        assertTrue(prefs.isRingtoneBought("ringtone_morning_bell"))

        // Offline a bought ringtone is not fetched; online it is.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val online = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        row("Morning Bell").performClick()
        idle()
        assertFalse(getMusicFile("morning_bell.wav").exists())
        shadowOf(cm).setActiveNetworkInfo(online)
        row("Morning Bell").performClick()
        idle()
        assertTrue(getMusicFile("morning_bell.wav").isFile)
        // Downloading does not choose the sound; the third tap does.
        assertTrue(dialog() != null)

        row("Morning Bell").performClick()
        idle()
        assertNull(dialog())
        assertEquals("Morning Bell", soundLabel())
    }

    @Test
    fun boughtRingtoneTappedWithoutStorageIsDownloadedOnceStorageIsGranted() {
        val catalogue = dialog()!!.childFragmentManager.fragments.filterIsInstance<RingtonesFragment>().single()
        // Marks the ringtone as bought, as a completed purchase would, before storage permission
        // is taken away.
        catalogue.onPurchasesUpdated(mutableListOf(Purchase("ringtone_morning_bell", "token")))
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        row("Morning Bell").performClick()
        idle()
        assertFalse(getMusicFile("morning_bell.wav").exists())
        // Without permission, the tap asks for storage instead of downloading.
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The test delivers the grant to the activity itself, and the download then runs.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertTrue(getMusicFile("morning_bell.wav").isFile)
    }

    @Test
    fun surveyAnswerVoteMarksTheQuestionAndAddsOneVote() {
        // Seeds a question with one answer at 4 votes, stored as documents in the folder.
        File(firebase, "questions/q1/answers").mkdirs()
        File(firebase, "questions/q1.json").writeText("""{"text": "Best jingle?"}""")
        val answer = File(firebase, "questions/q1/answers/a1.json").apply { writeText("""{"text": "JINGL 1", "votes": 4}""") }

        model.voteUpAnswer("q1", "a1")
        idle()
        assertTrue(prefs.isQuestionVoted("q1"))
        // Voting marks the question as voted and raises the answer document from 4 to 5 votes.
        assertEquals(5, JSONObject(answer.readText()).getInt("votes"))
    }
}
