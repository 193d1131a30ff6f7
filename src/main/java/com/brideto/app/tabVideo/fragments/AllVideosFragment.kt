/*
 * Shows the stored videos in a RecyclerView. Each load reads every video from the database off the
 * main thread, sorts the list with VionUtils.sortVideos and hands it to the adapter on the main
 * thread. A broadcast receiver is registered on the activity in onResume and removed in onPause,
 * so list updates only react while the fragment is resumed. A resort broadcast rebuilds the whole
 * view, which runs onViewCreated and its first load again. The scan-completed and refresh-list
 * broadcasts only reload the list.
 */
package com.brideto.app.tabVideo.fragments

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brideto.app.R
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.BaseFragment
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.tabVideo.adapters.VideosAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * These keys match the literal strings that newInstance writes and onCreate reads.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class AllVideosFragment() : BaseFragment() {
    private var param1: String? = null
    private var param2: String? = null

    private var progressBar: ProgressBar? = null
    lateinit var recyclerView: RecyclerView
    var receiver: BroadcastReceiver? = null
    var adapter: VideosAdapter? = null
    var dialog: ProgressDialog? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    /**
     * Finds the views, attaches a new adapter and starts the first load, so the list is filled
     * each time the view is created.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog = ProgressDialog(context)
        recyclerView = view.findViewById(R.id.recycler_view_music_queue)
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout_music_queue)
        progressBar = view.findViewById(R.id.progress_bar_music_queue)

        // When the fragment has no context the adapter stays null, and the later
        // adapter?.changeList calls do nothing.
        adapter = context?.let { VideosAdapter(it) }

        recyclerView.adapter = adapter

        refreshVideos()
    }

    /**
     * Loads on Dispatchers.Default and then switches to Main, because the adapter and the swipe
     * layout may only be touched on the main thread. If sortVideos returns null, both the spinner
     * and the list are left unchanged.
     */
    private fun refreshVideos(scanToo: Boolean = false) {
        CoroutineScope(Dispatchers.Default).launch {
            context?.let {
                val videosList =
                    VionDatabase.getInstance(it).DAO.getAllVideos()
                val sortedList: ArrayList<ModelGenericFile>?
                VionUtils.apply {
                    sortedList =
                        sortVideos(requireContext(), videosList as ArrayList<ModelGenericFile>)
                }

                withContext(Dispatchers.Main)
                {
                    sortedList?.let {
                        swipeRefreshLayout?.isRefreshing = false
                        adapter?.changeList(it)
                    }


                }
            }

        }
    }

    private fun refreshVideosLiveData() {
        CoroutineScope(Dispatchers.Default).launch {
            context?.let {
                val videosList =
                    VionDatabase.getInstance(it).DAO.getAllVideosLive()
                CoroutineScope(Dispatchers.Main).launch {
                    videosList.observe(viewLifecycleOwner, Observer {
                        CoroutineScope(Dispatchers.Default).launch {

                            val sortedList: ArrayList<ModelGenericFile>?

                            VionUtils.apply {
                                sortedList =
                                    sortVideos(requireContext(), it as ArrayList<ModelGenericFile>)
                            }

                            withContext(Dispatchers.Main) {
                                sortedList?.let {
                                    adapter?.changeList(it)
                                }
                            }
                        }

                    })
                }
            }
        }
    }


    override fun onPause() {
        super.onPause()
        // This removes the receiver that onResume registered, so that no broadcast reaches a
        // paused fragment.
        activity?.unregisterReceiver(receiver)
    }

    override fun onResume() {
        super.onResume()

        // A new receiver is built on each resume, and onPause unregisters it again.
        receiver = object : BroadcastReceiver() {

            override fun onReceive(mContext: Context?, intent: Intent?) {
                when (intent?.action) {
                    CONTRACT.ACTION_RESORT -> {

                        // Recreate the fragment's view by detaching and re-attaching it
                        try {
                            // Detaching and then attaching in one transaction destroys the
                            // fragment's view and creates it again. onViewCreated then builds a
                            // fresh adapter and loads the list with the current sort order.
                            val fragmentTransaction: FragmentTransaction =
                                parentFragmentManager.beginTransaction().detach(this@AllVideosFragment)
                            fragmentTransaction.attach(this@AllVideosFragment).commit()
                        } catch (e: Exception) {
                        }

                    }

                    CONTRACT.ACTION_LIBRARY_SCAN_COMPLETED -> {
                        // A finished library scan may have changed the stored videos, so the list
                        // is read from the database again.
                        refreshVideos()
                    }
                    CONTRACT.ACTION_LIBRARY_SCAN_STARTED -> {}

                    CONTRACT.ACTION_REFRESH_LIST -> {
                        // Reloads the list the same way as a finished scan does, without
                        // rebuilding the view.
                        refreshVideos()

                    }
                }

            }
        }
        // The actions here must match the branches in onReceive. ACTION_LIBRARY_SCAN_STARTED is registered but handled as
        // a no-op.
        val filter = IntentFilter(CONTRACT.ACTION_RESORT)
        filter.addAction(CONTRACT.ACTION_LIBRARY_SCAN_COMPLETED)
        filter.addAction(CONTRACT.ACTION_LIBRARY_SCAN_STARTED)
        filter.addAction(CONTRACT.ACTION_REFRESH_LIST)
        activity?.registerReceiver(receiver, filter)

    }

    /**
     * Reads back the strings stored by newInstance. A missing key leaves the field null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }
    }


    override fun getLayout(): Int {
        return R.layout.fragment_music_queue
    }

    companion object {

        @JvmStatic
        fun newInstance(param1: String, param2: String): AllVideosFragment {
            // The values go into the arguments Bundle and not into fields, so they survive when
            // the system recreates the fragment.
            val fragment = AllVideosFragment()
            val args = Bundle()
            args.putString("param1", param1)
            args.putString("param2", param2)
            fragment.arguments = args
            return fragment
        }
    }
}
