package com.pelsalor.motivation.adapter

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * One page per fragment, in order; only the page on screen is resumed.
 */
class SoundChooserPagerAdapter(
    context: Context,
    fragmentManager: FragmentManager,
    private vararg val pages: Fragment
) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int) = pages[position]

    override fun getCount() = pages.size
}
