/*
 * Shows the audio rows of the database queue in a list and updates it in two ways: a LiveData
 * observer tied to the view's lifecycle, and a pull-to-refresh that reads the rows once on the IO
 * dispatcher. Both replace the inner adapter's whole list and redraw every row. Row taps go
 * through QueueUpdater and then a broadcast. The adapter reads isPlaying on each bind to decide
 * which row gets the outline.
 */
package com.brideto.app.tabMusic

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brideto.app.R
import com.brideto.app.core.BaseFragment
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.database.QueueUpdater
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.interfaces.ClickListener
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.tabVideo.VideoBottomSheetFragment
import com.brideto.app.tabVideo.viewholders.VHVideo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Being private, these don't clash with other same-named constants in this package.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * MusicActivity's page 1: the audio queue. A row tap makes that row the playing one and shows
 * the now playing page ("13"); an empty queue sends "19", which MusicActivity answers by leaving.
 */
class MusicQueueFragment : BaseFragment() {

    lateinit var recyclerView: RecyclerView
    /**
     * Created once with the fragment, not with its view, so a rebuilt view gets the same adapter
     * and keeps its last list until the observer emits again.
     */
    val adapter = QueueAdapter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.recycler_view_music_queue)
        recyclerView.adapter = adapter

        // Observing with viewLifecycleOwner ends the subscription when the view is destroyed, so
        // each new view registers one observer of its own; the query is asked for the "audio"
        // queue.
        VionDatabase.getInstance(requireContext()).DAO.getQueue("audio").observe(viewLifecycleOwner) {
            // An empty queue still falls through to the assignment below, so the list goes blank
            // while the browse action is broadcast.
            if (it.isEmpty()) {
                context?.sendBroadcast(Intent(CONTRACT.ACTION_SHOW_BROWSE_TAB))
            }
            adapter.list = it
            adapter.notifyDataSetChanged()
        }

        // Pulling down reads the queue again; the spinner ends once the rows are in.
        val swipeLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout_music_queue)
        swipeLayout.setOnRefreshListener {
            // The read runs off the main thread, and the adapter and spinner are touched only
            // inside withContext(Main), because views must be changed on the main thread.
            CoroutineScope(Dispatchers.IO).launch {
                val queue = VionDatabase.getInstance(view.context).DAO.getQueueList("audio")
                withContext(Dispatchers.Main) {
                    adapter.list = queue
                    adapter.notifyDataSetChanged()
                    swipeLayout.isRefreshing = false
                }
            }
        }
    }

    override fun getLayout(): Int {
        return R.layout.fragment_music_queue
    }

    /**
     * The queue rows, drawn with the video list's row; the playing one is outlined.
     */
    inner class QueueAdapter : RecyclerView.Adapter<VHVideo>() {
        var list: List<ModelGenericFile> = ArrayList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VHVideo {
            val vh = VHVideo.getInstance(parent, true)
            vh.setOnClickListener(object : ClickListener {
                override fun onClick(position: Int, v: View) {
                    // RecyclerView reports -1 for a holder no longer tied to a row; this guard
                    // keeps such a position out of list[].
                    if (position < 0) return
                    // The file is marked as playing in the database first, and only then is the
                    // now playing page asked for.
                    QueueUpdater.setIsPlaying(requireContext(), list[position], null)
                    context?.sendBroadcast(Intent(CONTRACT.ACTION_SHOW_NOW_PLAYING_MUSIC))
                }

                override fun onLongClick(position: Int, v: View) {}

                override fun onMoreClick(position: Int, v: View) {
                    VideoBottomSheetFragment(list[position]).show(requireActivity().supportFragmentManager, "")
                }
            })
            return vh
        }

        override fun onBindViewHolder(holder: VHVideo, position: Int) {
            val currFile = list[position]
            holder.tvName.text = currFile.name
            holder.tvFolder.text = currFile.folderName
            // Both branches set a background, so a recycled holder never keeps the outline of the
            // row it showed before.
            holder.rootView.setBackgroundResource(if (currFile.isPlaying) R.drawable.stroke else R.drawable.ripple_videos)
        }

        override fun getItemCount(): Int {
            return list.size
        }
    }
}
