/*
 * Lists files of one type that match a search query, using VideosAdapter with a multi-select bar.
 * newInstance stores the query and the type in the arguments, and onCreate reads them back.
 * onViewCreated fetches a LiveData of matches from the database DAO on the IO dispatcher, then
 * observes it on the main thread and pushes the query and each emitted list into the adapter.
 * While the fragment is resumed, a receiver for CONTRACT.ACTION_RESORT rebuilds the view, which
 * reruns that lookup.
 */
package com.brideto.app.searchTab

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.brideto.app.R
import com.brideto.app.core.BaseFragment
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.multiSelect.SelectConnector
import com.brideto.app.tabVideo.adapters.VideosAdapter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Keys shared by newInstance and onCreate: the query is stored under the first and the file type
 * under the second.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [SearchVideosFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class SearchVideosFragment : BaseFragment() {
    /**
     * Both stay null until onCreate reads the arguments, and a null type makes onViewCreated skip
     * the lookup.
     */
    private var query: String? = null
    private var genericType: String? = null
    lateinit var recyclerView: RecyclerView
    var dialog: ProgressDialog? = null
    var adapter: VideosAdapter? = null
    /**
     * A new receiver is created in each onResume and unregistered in onPause, so one is registered
     * only while the fragment is resumed.
     */
    var resort: BroadcastReceiver? = null

    override fun getLayout(): Int {
        return R.layout.fragment_music_queue
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog = ProgressDialog(context)
        recyclerView = view.findViewById(R.id.recycler_view_music_queue);
        VionUtils.log("onViewCreated ${query}")

        // Stays null when the fragment has no context, and later adapter calls are then skipped by
        // the safe calls.
        adapter = context?.let { VideosAdapter(it) }

        context?.let { SelectConnector(it, adapter, view.findViewById<View>(R.id.layout_select_mode)) }

        recyclerView.adapter = adapter

        // The DAO call runs off the main thread. Registering the observer needs the main thread,
        // hence the second launch below.
        CoroutineScope(Dispatchers.IO).launch {

            var data = context?.let {
                if (genericType == null) {
                    return@launch
                }
                // The query gets a % on each side, so a query of cat is passed as %cat%, together
                // with the type given to newInstance.
                VionDatabase.getInstance(it).getDAO().searchFiles(
                    "%${query}%",
                    genericType ?: return@launch
                )
            }

            // observe must be called on the main thread. Tying the observer to viewLifecycleOwner
            // ends it when the view is destroyed, and any error while registering is ignored.
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    data?.observe(viewLifecycleOwner, Observer<List<ModelGenericFile>> {
                        VionUtils.log("Recieved for query ${query} size ${it?.size}")
                        // The query is handed over before the list, so the adapter has it when the
                        // new rows arrive.
                        adapter?.setQuery(query)
                        adapter?.changeList(it as ArrayList<ModelGenericFile>)
                    })
                } catch (t: Throwable) {

                }
            }
        }

    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume.
        activity?.unregisterReceiver(resort)
    }

    override fun onResume() {
        super.onResume()

        // Reattaches the fragment so its list is rebuilt on broadcast "8"
        resort = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                try {
                    // Detaching destroys the fragment's view and attaching creates it again, which
                    // reruns onViewCreated and its database lookup. Each commitNow applies its
                    // step at once, and any failure is ignored.
                    parentFragmentManager
                        .beginTransaction()
                        .detach(this@SearchVideosFragment)
                        .commitNow()
                    // Fragment 1.3+ skips a detach and attach made in one transaction: two commits.
                    parentFragmentManager.beginTransaction()
                        .attach(this@SearchVideosFragment)
                        .commitNow();
                } catch (e: Exception) {

                }
            }
        }

        // Only broadcasts with the action CONTRACT.ACTION_RESORT reach the receiver.
        val filter = IntentFilter(CONTRACT.ACTION_RESORT)
        activity?.registerReceiver(resort, filter)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments both fields stay null, and no search runs.
        arguments?.let {
            query = it.getString(ARG_PARAM1)
            genericType = it.getString(ARG_PARAM2)
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param query Text to search for.
         * @param genericType Type of files to search.
         * @return A new instance of fragment SearchVideosFragment.
         */
        @JvmStatic
        fun newInstance(query: String, genericType: String) =
            SearchVideosFragment().apply {
                // Arguments go in a Bundle because the fragment manager keeps them when it
                // recreates the fragment, unlike constructor parameters.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, query)
                    putString(ARG_PARAM2, genericType)
                }
            }
    }
}
