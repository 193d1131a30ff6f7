/*
 * Shows a dialog listing the stored video playlists, with a button that opens the create-playlist
 * dialog. onCreateView inflates the layout. onViewCreated then sets an enlarged title and attaches
 * the adapter, which was built at construction with the listener. It reads playlists and playlist
 * items from the database on an IO coroutine, then observes the playlists on the main thread so
 * each emitted list is handed to the adapter.
 */
package com.brideto.app.tabVideo.dialogs

import android.os.Bundle
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView

import com.brideto.app.R
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelPlaylist
import com.brideto.app.core.models.ModelPlaylistItem
import com.brideto.app.tabVideo.adapters.PlaylistDialogVideoAdapter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The listener is not kept when the system re-creates the dialog; rows then only close it.
class MultiSelectPlaylistsDialogVideo(var onPlaylistClickListener: MultiSelectPlaylistListener? = null) :
    DialogFragment() { // region VARs
    /**
     * Built when the fragment is constructed, so the adapter keeps whatever listener was passed
     * then; reassigning onPlaylistClickListener afterwards does not reach it.
     */
    var videoAdapter: PlaylistDialogVideoAdapter? = PlaylistDialogVideoAdapter(null, this, onPlaylistClickListener)
    var recyclerView: RecyclerView? = null
    /**
     * Stays null until the IO query in onViewCreated returns.
     */
    var playlistsItems: List<ModelPlaylistItem>? = null // endregion
    // region FUNs
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val str = "Playlists"
        val spannableString = SpannableString(str)
        // Scales the whole title to twice the view's text size.
        spannableString.setSpan(RelativeSizeSpan(2f), 0, str.length, 0)
        val titleTextView = view.findViewById<TextView>(R.id.tv_title)
        titleTextView.text = spannableString
        recyclerView = view.findViewById(R.id.recycler_view_properties)
        recyclerView?.adapter = videoAdapter

        // Load playlists off the main thread, then observe them on the main thread
        CoroutineScope(Dispatchers.IO).launch {
            // The query runs off the main thread, but LiveData.observe must be called on the main
            // thread, hence the withContext switch below.
            val playlists: LiveData<List<ModelPlaylist>> = VionDatabase.getInstance(requireContext()).getDAO().getPlaylists()
            playlistsItems = VionDatabase.getInstance(requireContext()).getDAO().getPlaylistItem()
            withContext(Dispatchers.Main){
                // Tying updates to viewLifecycleOwner stops them once the dialog's view is
                // destroyed.
                playlists.observe(viewLifecycleOwner) { list: List<ModelPlaylist?>? ->
                    videoAdapter?.setList(list as ArrayList<ModelPlaylist>)
                }
            }
        }

        val createPlaylistButton = view.findViewById<View>(R.id.btn_create_playlist)
        createPlaylistButton?.setOnClickListener { dismiss(); VionUtils.showCreateVideoPlaylistDialog(context) }
    } // endregion
    // region OVERRIDDEN METHODs
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the DialogFragment attaches the returned view itself.
        val view = inflater.inflate(R.layout.dialog_playlists, container, false)
        return view
    } // endregion
}
