/*
 * Shows a screen with two swipeable tabs, music playlists first and video playlists second, each
 * backed by a PlaylistOptionsFragment. onCreate builds the page list, hands it to a
 * ViewPagerAdapter and links the TabLayout to the ViewPager. onResume re-attaches the bottom
 * navigation listener, and a successful theme-change result rebuilds the whole activity.
 */
package com.brideto.app.tabPlaylists

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.luseen.spacenavigation.SpaceNavigationView
import com.brideto.app.R
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.LaunchUtils
import com.brideto.app.core.MediaBaseActivity
import com.brideto.app.core.ViewPagerAdapter
import com.brideto.app.core.models.ModelViewPager

class PlaylistsActivity:MediaBaseActivity() {
    private lateinit var spaceNavigationView: SpaceNavigationView
    private lateinit var viewPager: ViewPager
    private lateinit var tabLayout: TabLayout

    private lateinit var viewPagerAdapter: ViewPagerAdapter
    private var viewPagerList: ArrayList<ModelViewPager> = ArrayList()

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // browse_folder_menu supplies item_search, the only item handled below.
        menuInflater.inflate(R.menu.browse_folder_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns true for every item, so each menu selection counts as handled even when it is
        // not search.
        if (item.itemId == R.id.item_search){
            LaunchUtils.launchSearch(this)
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_folders)

        this.setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // Page order here fixes tab order: index 0 is "audio", index 1 is "video".
        viewPagerList.clear()
        viewPagerList.add(ModelViewPager("Browse music", PlaylistOptionsFragment.newInstance("audio","")))
        viewPagerList.add(ModelViewPager("Browse videos", PlaylistOptionsFragment.newInstance("video","")))

        viewPagerAdapter = ViewPagerAdapter(supportFragmentManager, viewPagerList)
        viewPager = findViewById(R.id.view_pager)
        viewPager.adapter = viewPagerAdapter

        tabLayout = findViewById(R.id.tab_layout)
        // Must run after the adapter is set, since the tabs are built from the ViewPager's pages.
        tabLayout.setupWithViewPager(viewPager)
    }

    override fun onResume() {
        super.onResume()
        // Looked up on every resume, so the listener is set again each time the activity returns
        // to the foreground.
        spaceNavigationView = findViewById(R.id.space_nav)
        LaunchUtils.setSpaceNavListener(this,spaceNavigationView)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both checks must pass; any other request or a cancelled theme change leaves the activity
        // as it is.
        if (resultCode == Activity.RESULT_OK && requestCode == CONTRACT.THEME_CHANGE_REQUEST){
            recreate()
        }
    }
}
