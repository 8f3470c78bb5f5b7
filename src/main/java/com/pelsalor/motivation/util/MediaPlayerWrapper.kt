/*
 * Drives one MediaPlayer that plays sounds from a content URI, a remote URL or a raw resource, and
 * writes each transition into model.mediaPlayerState. Asking again for the source that is already
 * loaded toggles pause and play, or re-prepares it after a stop. Any other source resets the
 * player, is recorded in the cur* fields and is prepared. URI and URL sources prepare
 * asynchronously, and onPrepared starts them. Completion stops the player and errors reset it. The
 * wrapper registers itself as listener at construction, and release must be its last call.
 */
package com.pelsalor.motivation.util

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build

import com.pelsalor.motivation.activity.setPerceptedVolume
import com.pelsalor.motivation.app.RingApp
import com.pelsalor.motivation.viewModel.RingtonesActivityVM

import java.io.IOException

class MediaPlayerWrapper(
    private val player: MediaPlayer,
    private val model: RingtonesActivityVM
) : MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener,
    MediaPlayer.OnPreparedListener {
    init {
        player.apply {
            setOnPreparedListener(this@MediaPlayerWrapper)
            setOnCompletionListener(this@MediaPlayerWrapper)
            setOnErrorListener(this@MediaPlayerWrapper)
        }
    }

    private val isAudioPlaying get() = player.isPlaying

    /**
     * True after a stop; a stopped MediaPlayer must be prepared again before start, so togglePlay
     * checks this.
     */
    private var isStopped = false
    private var curFileName: String = ""
    private var curFileUri: Uri? = null
    private var curRemoteUrl = ""
    /**
     * 0 means no raw resource is loaded; resetPlayer restores it.
     */
    private var curRawResId: Int = 0

    fun playFile(context: Context, fileName: String, uri: Uri) {
        // resetPlayer clears every cur* field before a new source loads, so only the most recently
        // loaded source can match here.
        if (uri == curFileUri) {
            togglePlay()
        } else {
            try {
                resetPlayer()
                curFileName = fileName
                curFileUri = uri
                player.setDataSource(context, uri)
                // Trace for uri A: the first call resets and prepares (Preparing), then onPrepared
                // starts it (Playing). A second call with A pauses it (Paused), and a third
                // restarts it (Playing).
                prepare()
            } catch (e: IOException) {
                // playback is skipped on error
            }
        }
    }

    fun playUrl(fileName: String, url: String) {
        if (url == curRemoteUrl) {
            togglePlay()
        } else {
            try {
                resetPlayer()
                curFileName = fileName
                curRemoteUrl = url
                // MediaPlayer needs audio attributes before prepare, so they are set ahead of the
                // data source.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val aa = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                    player.setAudioAttributes(aa)
                } else {
                    @Suppress("DEPRECATION")
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC)
                }
                player.setDataSource(url)
                prepare()
            } catch (e: IOException) {
                // playback is skipped on error
            }
        }
    }

    fun playRaw(fileName: String, resId: Int) {
        if (resId == curRawResId) {
            togglePlay()
        } else {
            // Here the reset runs outside the try, so a failure below leaves the player in its
            // reset state.
            resetPlayer()

            curFileName = fileName
            curRawResId = resId

            try {
                val assetFileDescriptor =
                    model.getApplication<RingApp>().resources.openRawResourceFd(resId)
                // A null descriptor leaves the player reset with no data source.
                if (assetFileDescriptor != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        player.setAudioAttributes(AudioAttributes.Builder().build())
                    }
                    player.setDataSource(
                        assetFileDescriptor.fileDescriptor,
                        assetFileDescriptor.startOffset,
                        assetFileDescriptor.length
                    )
                    // MediaPlayer does not need the descriptor once setDataSource has returned, so
                    // it is closed before preparing.
                    assetFileDescriptor.close()
                    // This prepares synchronously on player directly, bypassing the wrapper's
                    // prepare, so mediaPlayerState never shows Preparing for raw sounds.
                    player.prepare()
                }
            } catch (e: Exception) {
                // Only these three exception types are swallowed; any other exception propagates
                // to the caller.
                when (e) {
                    is IOException,
                    is IllegalArgumentException,
                    is SecurityException -> {
                        // playback is skipped on error
                    }
                    else -> throw e
                }
            }
        }
    }

    private fun togglePlay() {
        // After completion the player is stopped, so it is prepared again and onPrepared restarts
        // the sound from the beginning.
        if (isStopped) {
            prepare()
        } else {
            if (player.isPlaying) {
                player.pause()
                model.mediaPlayerState.value = State.Paused
            } else {
                player.start()
                model.mediaPlayerState.value = State.Playing
            }
        }
    }

    private fun prepare() {
        try {
            // prepareAsync throws IllegalStateException unless the player is initialized or
            // stopped; the catch recovers by resetting, which leaves the state at Reset.
            player.prepareAsync()
            model.mediaPlayerState.value = State.Preparing
        } catch (e: IllegalStateException) {
            resetPlayer()
        }
    }

    override fun onPrepared(mp: MediaPlayer) {
        // Clearing the flag makes the next toggle pause instead of re-preparing.
        isStopped = false
        player.start()
        model.mediaPlayerState.value = State.Playing
    }

    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        resetPlayer()
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true
    }

    override fun onCompletion(mp: MediaPlayer) {
        // Stopping rather than resetting keeps the cur* source, so requesting the same sound again
        // replays it through togglePlay.
        stopPlayer()
    }

    private fun stopPlayer() {
        try {
            player.stop()
            isStopped = true
            model.mediaPlayerState.value = State.Stopped
        } catch (e: IllegalStateException) {
            resetPlayer()
        }
    }

    /**
     * Does nothing when nothing is playing, and an IllegalStateException from the player is
     * ignored.
     */
    fun pausePlayer() {
        try {
            if (player.isPlaying) {
                player.pause()
                model.mediaPlayerState.value = State.Paused
            }
        } catch (e: IllegalStateException) {
        }
    }

    private fun resetPlayer() {
        player.reset()
        isStopped = false
        curFileName = ""
        curFileUri = null
        curRemoteUrl = ""
        curRawResId = 0
        model.mediaPlayerState.value = State.Reset
    }

    fun isPlaying(fileName: String): Boolean {
        // This stays false while a sound is still preparing; isPreparingToPlay covers that case.
        return fileName == curFileName && isAudioPlaying
    }

    fun release() {
        // Stopping first moves the state through Stopped before Released; after release the player
        // cannot be used again.
        if (isAudioPlaying) {
            stopPlayer()
        }
        player.release()
        model.mediaPlayerState.value = State.Released
    }

    fun isPreparingToPlay(fileName: String): Boolean {
        // Only the asynchronous path sets Preparing, so this is true between prepare() and
        // onPrepared.
        return fileName == curFileName && model.mediaPlayerState.value == State.Preparing
    }

    fun setPerceivedVolume(volume: Float) {
        player.setPerceptedVolume(volume)
    }

    /**
     * These are the values written to model.mediaPlayerState; Released is terminal.
     */
    enum class State {
        Playing,
        Paused,
        Stopped,
        Reset,
        Released,
        Preparing
    }
}
