/*
 * Backs a ringtone screen. It loads unarchived ringtone records from Firestore when constructed,
 * records votes both in Firestore and in local prefs, downloads ringtone files from Firebase
 * Storage, and drives a MediaPlayerWrapper that is created on first use. One-shot LiveEvents carry
 * requests to the UI: a download's file name, an interstitial request and a chosen sound. When
 * storage permission is missing, the ringtone is stored, and continueActionAfterPermissionGranted
 * must be called after the grant to resume it. onCleared calls releasePlayer.
 */
package com.pelsalor.motivation.viewModel

import android.app.Activity
import android.app.Application
import android.content.Context
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.hadilq.liveevent.LiveEvent
import com.pelsalor.motivation.app.FOLDER_RINGTONES
import com.pelsalor.motivation.app.prefs
import com.pelsalor.motivation.data.SoundData
import com.pelsalor.motivation.util.MediaPlayerWrapper
import com.pelsalor.motivation.util.getMusicFile
import com.pelsalor.motivation.util.hasStoragePermissions
import com.pelsalor.motivation.util.requestStoragePermission

class RingtonesActivityVM(application: Application) : AndroidViewModel(application) {

    private val storageRef: StorageReference = FirebaseStorage.getInstance().reference
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()

    //-----------Data lists--------------------
    val activeRingtones by lazy { MutableLiveData<List<RingtoneData>>() }
    val questions by lazy { MutableLiveData<List<QuestionData>>() }
    val curQuestion by lazy { MutableLiveData<QuestionData>() }

    //---------Flags-----------

    //Flag if there's any available survey questions
    val surveyAvailable by lazy { MutableLiveData<Boolean>().apply { value = false } }
    //Flag if there's completed survey questions
    val surveyDone by lazy { MutableLiveData<Boolean>().apply { value = false } }
    //Click counter
    val clicks by lazy { MutableLiveData<Int>().apply { value = 0 } }
    var selectedRingtone = ""

    //SKU ids of purchases in progress
    val purchaseInProgress = mutableSetOf<String>()
    //File names of ringtones being downloaded
    private val filesInDownload = mutableSetOf<String>()
    /**
     * Fired with a file name when its download starts and again when it ends, so the UI can
     * re-check isDownloadInProgress for that item.
     */
    private val fileDownloadLiveEvent = LiveEvent<String>()
    val fileDownloadedEvent: LiveData<String> = fileDownloadLiveEvent

    //Custom MediaPlayer manager
    private var mediaPlayerWrapper: MediaPlayerWrapper? = null
    val mediaPlayerState = MutableLiveData<MediaPlayerWrapper.State>().apply {
        value = MediaPlayerWrapper.State.Reset
    }

    private val pageRequestedLiveEvent = LiveEvent<Int>()
    val pageRequestedEvent: LiveData<Int> = pageRequestedLiveEvent

    private val interRequestedLiveEvent = LiveEvent<Boolean>()
    val interRequestedEvent: LiveData<Boolean> = interRequestedLiveEvent

    private val soundChosenLiveEvent = LiveEvent<SoundData>()
    val soundChosenEvent: LiveData<SoundData> = soundChosenLiveEvent

    /**
     * Held while storage permission is requested; continueActionAfterPermissionGranted reads it
     * before ringtoneToPlay.
     */
    private var ringtoneToDownload: RingtoneData? = null

    private var ringtoneToPlay: RingtoneData? = null

    init {
        fetchActiveRingtones()
    }

    fun click(){
        // A null count is treated as 0, so the first click sets 1.
        clicks.value = (clicks.value ?: 0) + 1
    }

    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            as ConnectivityManager
        val activeNetwork = connectivityManager?.activeNetworkInfo
        // No active network and a disconnected network both give false.
        return activeNetwork?.isConnected ?: false
    }

    /**
     * Success and failure both set activeRingtones, with failure giving an empty list, so
     * observers get a value either way.
     */
    private fun fetchActiveRingtones(){
        val query = db.collection(RINGTONES_COLLECTION)
            .whereEqualTo(RT_FIELD_IS_ARCHIVED, false)
        query.get()
            .addOnSuccessListener { result ->
                val list = mutableListOf<RingtoneData>()
                for (dbDoc in result) {
                    val fbRingtone = dbDoc.toObject(RingtoneData::class.java)
                    // toObject does not fill in the document id, so it is copied here; toggleVote
                    // later uses it as the Firestore document key.
                    fbRingtone.id = dbDoc.id
                    list.add(fbRingtone)
                }
                activeRingtones.value = list
            }
            .addOnFailureListener { e ->
                activeRingtones.value = emptyList()
            }
    }

    /**
     * Flips the user's vote. If prefs says the user already voted, the delta is -1, otherwise +1.
     * With votes = 10 and no earlier vote, Firestore is incremented by 1, the local object becomes
     * 11, prefs marks the vote, and 11 is returned. The returned sum is computed locally and does
     * not wait for Firestore.
     */
    fun toggleVote(ringtone: RingtoneData): Long {
        val id = ringtone.id
        val voteDelta = if (prefs.voted(id)) -1L else 1L
        val voteSum = ringtone.votes + voteDelta
        incrementRingtoneVotesBy(id, voteDelta)
        ringtone.votes = voteSum
        prefs.toggleRingtoneVote(id)
        return voteSum
    }

    private fun incrementRingtoneVotesBy(ringtoneId: String, count: Long){
        val document = db.collection(RINGTONES_COLLECTION).document(ringtoneId)
        // FieldValue.increment applies the delta on the server, so votes made at the same time by
        // other users are not overwritten.
        document.update(RT_FIELD_VOTES, FieldValue.increment(count))
    }

    fun isPurchaseInProgress(skuId: String): Boolean{
        return skuId in purchaseInProgress
    }

    fun isDownloadInProgress(fileName: String): Boolean{
        return fileName in filesInDownload
    }

    fun downloadRingtone(
        activity: Activity,
        ringtone: RingtoneData
    ){
        // Without permission the ringtone is stored and the method returns; the download resumes
        // through continueActionAfterPermissionGranted.
        if (!hasStoragePermissions(activity)) {
            requestStoragePermission(activity)
            ringtoneToDownload = ringtone
            return
        }
        // The interstitial is requested before the network check, so it is still requested when
        // offline, even though no download starts.
        requestInter()
        if(!isNetworkAvailable(getApplication())){
            return
        }
        // The name is added before the event fires, so the UI sees the item as in progress. Both
        // success and failure remove the name and fire the event again.
        filesInDownload.add(ringtone.fileName)
        fileDownloadProgressChange(ringtone.fileName)
        val listRef = storageRef.child("$FOLDER_RINGTONES/${ringtone.fileName}")
        listRef.getFile(getMusicFile(ringtone.fileName))
            .addOnSuccessListener { _ ->
                filesInDownload.remove(ringtone.fileName)
                fileDownloadProgressChange(ringtone.fileName)
            }
            .addOnFailureListener {
                // On failure the name is removed and the event tells the UI to redraw the item.
                filesInDownload.remove(ringtone.fileName)
                fileDownloadProgressChange(ringtone.fileName)
            }
    }

    private fun fileDownloadProgressChange(fileName: String){
        fileDownloadLiveEvent.value = fileName
    }

    fun voteUpAnswer(questionId: String, answerId: String){
        // The question is marked as voted locally before the remote increment, and the Firestore
        // result is neither awaited nor checked.
        prefs.setQuestionVoted(questionId)
        db.collection(QUESTIONS_COLLECTION).document(questionId)
            .collection(Q_FIELD_ANSWERS).document(answerId)
            .update(A_FIELD_VOTES, FieldValue.increment(1L))
    }

    fun requestInter(){
        // No interstitial is requested when ads are turned off.
        if(!prefs.areAdsOff){
            interRequestedLiveEvent.value = true
        }
    }

    /**
     * Created on first access, so any play, pause or volume call after releasePlayer builds a new
     * MediaPlayer.
     */
    private val player: MediaPlayerWrapper get() {
        if(mediaPlayerWrapper == null){
            mediaPlayerWrapper = MediaPlayerWrapper(MediaPlayer(), this)
        }
        return mediaPlayerWrapper!!
    }

    fun playRingtone(ringtone: RingtoneData){
        player.playRaw(ringtone.fileName, ringtone.resId)
    }

    fun playSound(context: Context, fileName: String, uri: Uri){
        player.playFile(context, fileName, uri)
    }

    fun pausePlayer(){
        player.pausePlayer()
    }

    fun setPerceivedVolume(volume: Float){
        player.setPerceivedVolume(volume)
    }

    fun isPreparingToPlay(fileName: String) : Boolean{
        // Checks the backing field first, so a status query never creates a player.
        return mediaPlayerWrapper != null &&
                player.isPreparingToPlay(fileName)
    }

    fun isPlaying(fileName: String) : Boolean{
        return mediaPlayerWrapper != null &&
                player.isPlaying(fileName)
    }

    fun releasePlayer(){
        mediaPlayerWrapper?.release()
        mediaPlayerWrapper = null
    }

    /**
     * Notify that user chose the sound
     */
    fun soundChosen(soundData: SoundData?){
        soundChosenLiveEvent.value = soundData
    }

    fun continueActionAfterPermissionGranted(activity: Activity){
        // A pending download takes priority, and a pending playback resumes only when there is no
        // pending download. The pending value is cleared after it is used.
        ringtoneToDownload?.let {
            downloadRingtone(activity, it)
            ringtoneToDownload = null
        } ?: ringtoneToPlay?.let {
            playRingtone(it)
            ringtoneToPlay = null
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Frees the MediaPlayer when the view model is destroyed.
        releasePlayer()
    }
}
