/*
 * Shows the videos stored in VionDatabase in a RecyclerView, sorted by VionUtils.sortVideos. The
 * menu lets the user toggle grid or list layout, sort, search, open the private folder or return
 * to the player. refreshVideos is the single loading path: it reads and sorts on an IO coroutine,
 * hands the list to the shared VideosAdapter, then stops the swipe-refresh spinner on the main
 * thread. It runs at creation, on pull-to-refresh, and from a broadcast receiver that exists only
 * between onStart and onStop.
 */
package com.brideto.app.tabVideo

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.luseen.spacenavigation.SpaceNavigationView
import com.brideto.app.Configs
import com.brideto.app.R
import com.brideto.app.core.CONTRACT
import com.brideto.app.ads.AdsUtils
import com.brideto.app.core.LaunchUtils
import com.brideto.app.core.MediaBaseActivity
import com.brideto.app.core.SortDialog
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.multiSelect.SelectConnector
import com.brideto.app.tabVideo.adapters.VideosAdapter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoActivity : MediaBaseActivity() {

    /**
     * Created in onCreate and shared by the RecyclerView, refreshVideos and SelectConnector.
     */
    var adapter: VideosAdapter? = null
    /**
     * Holds the receiver from the latest registerReceiver call, so onStop unregisters that same
     * instance.
     */
    var receiver: BroadcastReceiver? = null

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.video_music_menu, menu)
        val context = this
        // The icon follows the stored list type: grid_img when getListType is true, list_img
        // otherwise. The toggle handler calls invalidateOptionsMenu so this runs again after a
        // switch.
        if (VionUtils.getListType(context)){
                menu?.findItem(R.id.item_grid_list)?.also {
                    it.setIcon(ContextCompat.getDrawable(context,R.drawable.grid_img))
                }
            }else{
                menu?.findItem(R.id.item_grid_list)?.also {
                    it.setIcon(ContextCompat.getDrawable(context,R.drawable.list_img))
                }
            }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns true for every item, including ids not handled below, so no selection reaches
        // the superclass handler.
        when(item.itemId){
            R.id.item_return ->{
                LaunchUtils.launchPlayer(this)
            }
            R.id.item_grid_list ->{

                val context = this
                // Flips the stored list type, then reapplies it to the RecyclerView before the
                // menu icon is refreshed.
                VionUtils.setListType(context,!VionUtils.getListType(context))
                val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
                VionUtils.updateRecyclerViewItems(context,recyclerView)

                invalidateOptionsMenu()
            }
            R.id.item_sort -> {
                val alert = SortDialog(this, windowManager)
                alert.show()
            }
            R.id.item_secure_folder -> {
                VionUtils.launchPrivateFolder(this)
            }
            R.id.item_search ->{
                LaunchUtils.launchSearch(this)
            }
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)


        // Initialize the toolbar
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)


        val context = this
        // The adapter must exist before refreshVideos and SelectConnector run, since both use it.
        adapter = VideosAdapter(context)
        /** Setup Recycler View */
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.adapter = adapter
        VionUtils.updateRecyclerViewItems(context,recyclerView)

        /** Load Media Videos */
        refreshVideos()

        /** Load Swipe Refresh */
        val refreshLayout:SwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
        // Pull-to-refresh reuses refreshVideos, which turns the spinner off when loading ends.
        refreshLayout.setOnRefreshListener {
            refreshVideos()
        }


        /** Select Support */
        SelectConnector(
            context,
            adapter,
                findViewById(R.id.layout_select_mode)
        )


        /** Ad Layout */
        val adView = findViewById<LinearLayout>(R.id.container)
        AdsUtils.loadAppLovinBanner(context,adView,Configs.bannerVideoList)

        /** Check App Updates */
        VionUtils.checkUpdates(this)

    }

    private fun refreshVideos() {
        // A new scope is created per call on the IO dispatcher, so database reads and sorting stay
        // off the main thread, and overlapping refreshes run independently.
        CoroutineScope(Dispatchers.IO).launch {
            val vionDatabase = VionDatabase.getInstance(this@VideoActivity)
            var videos:  List<ModelGenericFile>?
            videos = vionDatabase.DAO.getAllVideos()

            val context = this@VideoActivity
            // The cast requires getAllVideos to return an ArrayList.
            videos =  VionUtils.sortVideos(context, videos as ArrayList<ModelGenericFile>)

            videos.also {
                // changeList is called from this IO coroutine; only the spinner update below is
                // switched to the main thread.
                adapter?.changeList(it)
            }

            // The spinner stops once the list is loaded.
            withContext(Dispatchers.Main) {
                val refreshLayout:SwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
                // Also runs after the initial load from onCreate, where no swipe started the
                // spinner.
                refreshLayout.setRefreshing(false)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val spaceNavigationView = findViewById<SpaceNavigationView>(R.id.space_nav)
        // The space navigation listener is attached again on each resume.
        LaunchUtils.setSpaceNavListener(this@VideoActivity,spaceNavigationView)
    }

    override fun onStart() {
        super.onStart()
        // Registered on every start, so that onStop unregisters each one.
        registerReceiver()
    }

    override fun onStop() {
        super.onStop()
        // This unregisters the receiver most recently stored by registerReceiver.
        unregisterReceiver(receiver)
    }

    fun registerReceiver() {
        // A new receiver object is built on each call, and any of the three actions below triggers
        // a full refreshVideos.
        val receiver = object : BroadcastReceiver() {

            override fun onReceive(context: Context, intent: Intent) {
                VionUtils.log("recieved broadcast " + intent)
                refreshVideos()
            }
        }
        this.receiver = receiver
        val filter = IntentFilter()
        filter.addAction(CONTRACT.ACTION_REFRESH_LIST)
        filter.addAction(CONTRACT.ACTION_LIBRARY_SCAN_COMPLETED)
        filter.addAction(CONTRACT.ACTION_RESORT)

        // This is the two-argument Context.registerReceiver, not a recursive call to this
        // no-argument method.
        registerReceiver(receiver, filter)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK with THEME_CHANGE_REQUEST recreates the activity. Every other result is
        // ignored.
        if (resultCode == Activity.RESULT_OK){
            when(requestCode){
                CONTRACT.THEME_CHANGE_REQUEST->{
                    recreate()
                }
            }
        }
    }

    override fun onDestroy() {
        // Adds nothing to the superclass, because the receiver is already released in onStop.
        super.onDestroy()
    }

}
