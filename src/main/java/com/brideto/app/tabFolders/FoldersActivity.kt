/*
 * Shows a tabbed browser with a Video tab and a Music tab, each a FolderFragment listing the
 * folders that hold "video" or "audio" files. In onCreate the two pages go into a
 * ViewPagerAdapter, which feeds the ViewPager, and the TabLayout is then tied to that pager. The
 * toolbar menu opens search, and the bottom navigation listener is attached again on every resume.
 * The activity recreates itself when a theme-change request comes back with RESULT_OK.
 */
package com.brideto.app.tabFolders

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.brideto.app.R
import com.brideto.app.ads.AdsUtils
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.LaunchUtils
import com.brideto.app.core.MediaBaseActivity
import com.brideto.app.core.ViewPagerAdapter
import com.brideto.app.core.models.ModelViewPager

class FoldersActivity : MediaBaseActivity() {
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        this.menuInflater.inflate(R.menu.browse_folder_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(
        item: MenuItem
    ): Boolean {
        // Only item_search does anything, but every item is reported as handled because the method
        // always returns true.
        when (item.itemId) {
            R.id.item_search -> {
                LaunchUtils.launchSearch(this)
            }
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_folders)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val contentList = java.util.ArrayList<ModelViewPager>()
        // The list order sets the tab order: index 0 is Video and index 1 is Music. The type
        // string becomes the fragment's folder-query filter.
        contentList.add(
            ModelViewPager(
                title = "Video",
                fragment = FolderFragment.newInstance("video", "")
            )
        )
        contentList.add(
            ModelViewPager(
                title = "Music",
                fragment = FolderFragment.newInstance("audio", "")
            )
        )

        val adapter = ViewPagerAdapter(supportFragmentManager, contentList)
        val viewPager = findViewById<ViewPager>(R.id.view_pager)
        viewPager.adapter = adapter

        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        // This runs after the pager has its adapter, so selecting a tab and swiping a page stay in
        // sync.
        tabLayout.setupWithViewPager(viewPager)

        AdsUtils.loadAppLovinBanner(this, findViewById(R.id.container))
    }

    override fun onResume() {
        super.onResume()
        LaunchUtils.setSpaceNavListener(this, findViewById(R.id.space_nav))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Recreating the activity reinflates its layout, so the new theme is applied only when the
        // theme request finished with RESULT_OK.
        if (resultCode == RESULT_OK) {
            if (requestCode == CONTRACT.THEME_CHANGE_REQUEST) {
                recreate()
            }
        }
    }
}
