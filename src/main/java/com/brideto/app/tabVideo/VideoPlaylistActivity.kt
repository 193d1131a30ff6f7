/*
 * Shows the videos of one playlist, using the playlist id, file type and title taken from the
 * launching intent. Each load runs the database query on an IO coroutine, then switches to the
 * main thread to sort the rows, hand them to the adapter, stop the refresh spinner and show or
 * hide the empty-list hint. A pull-to-refresh runs the same load again. The intent values must be
 * read before the first load, because the query uses them.
 */
package com.brideto.app.tabVideo

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brideto.app.R
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.MediaBaseActivity
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.multiSelect.SelectConnector
import com.brideto.app.tabVideo.adapters.VideosAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoPlaylistActivity : MediaBaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    lateinit var recyclerView: RecyclerView
    val adapter = VideosAdapter(this)
    /**
     * Replaced in onCreate by the "type" extra, so it ends up null when that extra is missing.
     */
    var genericType: String? = "video"
    /**
     * Stays -1 when the intent has no "pId" extra.
     */
    var playlistId: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_playlist)
        setSupportActionBar(findViewById(R.id.toolbar))
        title = intent.getStringExtra(CONTRACT.EXTRA_PLAYLIST_NAME)
        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.adapter = adapter
        // These two reads must come before refresh(), because the query reads both fields.
        playlistId = intent.getIntExtra("pId", -1)
        genericType = intent.getStringExtra("type")
        refresh()
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener(this)
        SelectConnector(this, adapter, findViewById(R.id.layout_select_mode))
    }

    private fun refresh() {
        CoroutineScope(Dispatchers.IO).launch {
            // A null genericType is passed to the query as an empty string.
            val list = VionDatabase.getInstance(applicationContext).DAO
                    .getPlaylistGenericFiles(playlistId, genericType?:"")
            // The adapter and views may only be touched on the main thread, so everything after
            // the query runs here.
            withContext(Dispatchers.Main) {
                val sortedList = VionUtils.sortVideos(this@VideoPlaylistActivity, list as ArrayList<ModelGenericFile>)
                adapter.changeList(sortedList)
                // Also runs after the first load, when no swipe started the spinner.
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
                // For example, a playlist with zero matching files shows the hint, while one with
                // three files hides it.
                if (sortedList.size < 1){
                    findViewById<TextView>(R.id.tv_empty_list_hint).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.tv_empty_list_hint).visibility = View.GONE
                }
            }
        }
    }

    override fun onRefresh() {
        refresh()
    }
}
