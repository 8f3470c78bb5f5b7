/*
 * Queries the device's external audio collection for rows flagged as music and shows the usable
 * ones in a RecyclerView through SoundsAdapter. A row is kept only if it has a file path, a MIME
 * type and a title and is not an AAC file. The adapter is set only when the fragment is still
 * attached and model is non-null; otherwise the list stays empty.
 */
package com.pelsalor.motivation.dialogs.soundChooserDialog

import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelsalor.motivation.R
import com.pelsalor.motivation.adapter.SoundsAdapter
import com.pelsalor.motivation.data.SoundData

class UserSoundChooserFragment : BaseSoundChooserFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val activity = activity ?: return null

        val view = inflater.inflate(R.layout.fragment_sound_chooser_list, container, false)

        // Set the adapter
        with (view.findViewById<RecyclerView>(R.id.recycler)) {
            layoutManager = LinearLayoutManager(this@UserSoundChooserFragment.context)
            val entries = ArrayList<SoundData>()

            // Columns are read below by position 0, 1 and 2, so this projection order must not
            // change; no sort order is given, so entries appear in whatever order the provider
            // returns.
            val cursor = activity.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                arrayOf(
                    MediaStore.Files.FileColumns.DISPLAY_NAME, // 0
                    MediaStore.Files.FileColumns.DATA, // 1
                    MediaStore.Files.FileColumns.MIME_TYPE // 2
                ),
                MediaStore.Audio.Media.IS_MUSIC + "!= 0",
                null,
                null
            )

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    val title = cursor.getString(0)
                    val fullPathWithFilename: String? = cursor.getString(1)
                    val mimeType: String? = cursor.getString(2)

                    // Rows without a path or MIME type cannot be played or filtered, so they are
                    // skipped.
                    if (fullPathWithFilename == null || mimeType == null) {
                        continue
                    }

                    // Skip untitled entries and AAC files
                    if (mimeType == "audio/aac" || title == null || title.contains(".aac")) {
                        continue
                    }

                    entries.add(SoundData(title, fullPathWithFilename))
                }

                // The cursor is closed only after every row has been read, and only when the query
                // returned one.
                cursor.close()
            }

            // Leaves the with block without an adapter if the fragment detached during the query;
            // the inflated view is still returned.
            val currentActivity = this@UserSoundChooserFragment.activity ?: return@with

            model?.let {
                soundsAdapter = SoundsAdapter(entries, currentActivity, it)

                adapter = soundsAdapter
            }
        }

        return view
    }
}
