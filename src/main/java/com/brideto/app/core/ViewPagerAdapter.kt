/*
 * Supplies a ViewPager with pages from a list of ModelViewPager entries, reading the page count,
 * each tab title and each fragment by position from that same list.
 */
package com.brideto.app.core

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.brideto.app.core.models.ModelViewPager

import java.util.ArrayList

/**
 * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is resumed and the others stay
 * at STARTED.
 */
class ViewPagerAdapter(fm: FragmentManager, private var contentList: ArrayList<ModelViewPager>) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int {
        return contentList.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return contentList[position].title
    }

    override fun getItem(position: Int): Fragment {
        // Returns the fragment instance stored in the list for this position instead of creating a
        // new one.
        return contentList[position].fragment
    }

}

/** MusicActivity's name for the same adapter. */
typealias MusicViewPagerAdapter = ViewPagerAdapter
