/*
 * Lists the device's alarm sounds in a RecyclerView for selection. onCreateView queries
 * RingtoneManager and turns each cursor row into a SoundData made of the title and a uri. It then
 * hands the list to a SoundsAdapter along with the hosting activity and the base class's shared
 * model.
 */
package com.pelsalor.motivation.dialogs.soundChooserDialog

import android.database.sqlite.SQLiteException
import android.media.RingtoneManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelsalor.motivation.R
import com.pelsalor.motivation.adapter.SoundsAdapter
import com.pelsalor.motivation.data.SoundData

class AlarmSoundChooserFragment : BaseSoundChooserFragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_sound_chooser_list, container, false)
        val list = v.findViewById<RecyclerView>(R.id.recycler)
        list.layoutManager = LinearLayoutManager(getContext())
        val sounds = arrayListOf<SoundData>()
        val ringtoneManager = RingtoneManager(getContext())
        // Limits the cursor to alarm sounds only.
        ringtoneManager.setType(RingtoneManager.TYPE_ALARM)
        // An IllegalArgumentException or SQLiteException during the query or loop is swallowed, so
        // sounds stays empty or holds only the rows read before the failure.
        try {
            val cursor = ringtoneManager.cursor
            // Checking count first skips an empty cursor; moveToFirst puts the do-while on row 0.
            if (cursor.count > 0 && cursor.moveToFirst()) {
                do {
                    val title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX)
                    val uri = (cursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + cursor.getString(RingtoneManager.ID_COLUMN_INDEX))
                    sounds.add(SoundData(title, uri))
                } while (cursor.moveToNext())
            }
        } catch (e: IllegalArgumentException) {
        } catch (e: SQLiteException) {
        }

        // The adapter is built only when both the activity and the model exist; otherwise
        // soundsAdapter stays null, which the base class's onResume tolerates.
        getActivity()?.let { act ->
            model?.let {
                soundsAdapter = SoundsAdapter(sounds, act, it)
                list.adapter = soundsAdapter
            }
        }
        return v
    }
}
