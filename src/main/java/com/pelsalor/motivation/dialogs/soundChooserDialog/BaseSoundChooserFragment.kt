/*
 * A base for sound-list fragments that holds the activity-scoped RingtonesActivityVM and a
 * subclass's adapter. It redraws the list on resume and pauses playback on pause.
 */
package com.pelsalor.motivation.dialogs.soundChooserDialog

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.pelsalor.motivation.adapter.SoundsAdapter
import com.pelsalor.motivation.viewModel.RingtonesActivityVM

abstract class BaseSoundChooserFragment : Fragment() {
    /**
     * Scoped to the activity, so sibling fragments share one instance. Lazy caches null for good
     * if this is first read with no activity.
     */
    protected val model by lazy {
        activity?.let {
            ViewModelProvider(it).get(RingtonesActivityVM::class.java)
        }
    }
    protected var soundsAdapter: SoundsAdapter? = null
    override fun onResume() {
        super.onResume()
        view?.let { soundsAdapter?.notifyDataSetChanged() }
    }

    override fun onPause() {
        model?.pausePlayer()
        super.onPause()
    }
}
