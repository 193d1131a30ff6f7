package com.brideto.app.core

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.brideto.app.core.models.ModelFrag

import java.util.ArrayList

/**
 * The twin of ViewPagerAdapter for pages given as ModelFrag (MusicActivity's now playing and
 * queue pages). Only the visible page reaches RESUMED.
 */
class MusicViewPagerAdapter(fm: FragmentManager, private var contentList: ArrayList<ModelFrag>) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int {
        return contentList.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return contentList[position].title
    }

    override fun getItem(position: Int): Fragment {
        return contentList[position].fragment
    }

}
