/*
 * Runs the music screen as a two-page ViewPager, with now playing at index 0 and the queue at
 * index 1, steered by app broadcasts. A receiver registered in onCreate and unregistered in
 * onDestroy switches pages on show actions. On an empty-queue notice it opens playlists and
 * closes, and it finishes the activity on kill actions. Back from the queue page returns to now
 * playing before leaving the screen.
 */
package com.brideto.app.tabMusic

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import com.brideto.app.R
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.LaunchUtils
import com.brideto.app.core.MediaBaseActivity
import com.brideto.app.core.MusicViewPagerAdapter
import com.brideto.app.core.VionUtils
import com.brideto.app.core.models.ModelFrag

class MusicActivity : MediaBaseActivity() {

    lateinit var contentList: ArrayList<ModelFrag>
    var receiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set before setContentView so that the inflated views pick up MusicTheme.
        setTheme(R.style.MusicTheme)
        setContentView(R.layout.activity_music)

        // The page indices used by the receiver and by onBackPressed depend on this order: 0 is
        // now playing and 1 is queue.
        contentList = ArrayList()
        contentList.add(ModelFrag(null, R.drawable.ic_play_tab, MusicNowPlayingFragment()))
        contentList.add(ModelFrag(null, R.drawable.ic_list, MusicQueueFragment()))

        val adapter = MusicViewPagerAdapter(supportFragmentManager, contentList)
        val viewPager = findViewById<ViewPager>(R.id.view_pager_music)
        viewPager.adapter = adapter

        registerReceiver()

        LaunchUtils.setSpaceNavListener(this, findViewById(R.id.space_nav))
    }

    private fun registerReceiver() {
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.action) {
                    // This action signals that the queue is empty, so the user gets a toast and is
                    // sent to playlists, and this screen closes.
                    CONTRACT.ACTION_SHOW_BROWSE_TAB -> {
                        try {
                            VionUtils.showToast(this@MusicActivity, "Music queue is empty. Play something...")
                            LaunchUtils.launchPlaylists(this@MusicActivity)
                            finish()
                        } catch (e: Throwable) {}
                    }
                    CONTRACT.ACTION_SHOW_NOW_PLAYING_MUSIC -> {
                        try {
                            val viewPager = findViewById<ViewPager>(R.id.view_pager_music)
                            viewPager?.setCurrentItem(0)
                        } catch (e: Throwable) {}
                    }
                    CONTRACT.ACTION_SHOW_MUSIC_QUEUE -> {
                        try {
                            val viewPager = findViewById<ViewPager>(R.id.view_pager_music)
                            viewPager?.setCurrentItem(1)
                        } catch (e: Throwable) {}
                    }
                    // Both kill actions only finish this activity.
                    CONTRACT.ACTION_KILL_MUSIC_SERVICE -> {
                        finish()
                    }
                    CONTRACT.ACTION_KILL_APPLICATION -> {
                        finish()
                    }
                }
            }
        }

        val intentFilter = IntentFilter()
        with(intentFilter) {
            addAction(CONTRACT.ACTION_SHOW_MUSIC_QUEUE)
            addAction(CONTRACT.ACTION_SHOW_NOW_PLAYING_MUSIC)
            addAction(CONTRACT.ACTION_SHOW_BROWSE_TAB)
            addAction(CONTRACT.ACTION_KILL_APPLICATION)
            addAction(CONTRACT.ACTION_KILL_MUSIC_SERVICE)
        }
        registerReceiver(receiver, intentFilter)
    }

    override fun onBackPressed() {
        val viewPager = findViewById<ViewPager>(R.id.view_pager_music)
        // From the queue page (index 1), back goes to now playing instead of leaving the screen.
        if (viewPager.currentItem != 0) {
            viewPager.setCurrentItem(0)
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This pairs with the registration in onCreate, so the receiver stops getting broadcasts
        // once the activity is destroyed.
        unregisterReceiver(receiver)
    }
}
