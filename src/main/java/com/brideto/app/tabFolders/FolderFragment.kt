package com.brideto.app.tabFolders

import android.os.Bundle
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brideto.app.R
import com.brideto.app.core.BaseFragment
import com.brideto.app.core.Loader
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import java.io.File

/**
 * Bundle keys written by newInstance and read back in onCreate. Both sides must use the same key,
 * or the value comes back null.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"


class FolderFragment : BaseFragment() {

    /**
     * Stays null when no arguments were set. Every use substitutes "" for null.
     */
    private var genericFileType: String? = null
    private var param2: String? = null

    lateinit var recyclerView: RecyclerView
    var adapter: FoldersAdapter? = null
    private var swipeLayout: SwipeRefreshLayout? = null
    private var folderQuery: LiveData<List<String>>? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.recycler_view_music_queue)

        // The adapter is built only while a context is attached. Otherwise it stays null and the
        // observer's list updates are skipped.
        adapter = context?.let { FoldersAdapter(it, genericFileType?: "") }
        recyclerView.adapter = adapter
        refreshFolders()

        swipeLayout = view.findViewById(R.id.swipe_refresh_layout_music_queue)
        swipeLayout?.setOnRefreshListener {
            refreshFolders()
        }
    }

    private fun refreshFolders() {
        context?.let {
            // The observer is bound to viewLifecycleOwner, so updates stop once the fragment's
            // view is destroyed. A refresh drops the observer of the previous query first.
            folderQuery?.removeObservers(viewLifecycleOwner)
            folderQuery = VionDatabase.getInstance(it).DAO.allFolders(genericFileType?: "")
            folderQuery?.observe(viewLifecycleOwner,
                Observer<List<String>> { folders ->
                    // The query gives one folderPath per file: one row per folder, named by its last segment.
                    adapter?.changeList(folders.distinct().mapTo(ArrayList()) { p ->
                        ModelGenericFile(0, genericFileType, null, p, File(p).name, p, null, null, null, null, null, null, albumArt = null) })
                })
        }
        // The spinner is cleared at once rather than after the scan. New rows arrive later through
        // the observer above.
        swipeLayout?.setRefreshing(false);
        Loader.scanLibrary(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            genericFileType = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun getLayout(): Int {
        return R.layout.fragment_music_queue
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param genericFileType Type of files whose folders are listed.
         * @param param2 Parameter 2.
         * @return A new instance of fragment FolderFragment.
         */
        @JvmStatic
        fun newInstance(genericFileType: String, param2: String) =
            FolderFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, genericFileType)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
