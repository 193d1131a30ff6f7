/*
 * Shows a dialog that lists every playlist with a check state per row, marks the ones that already
 * hold the given video, and writes each toggle to the database. When the view is created, an IO
 * coroutine fetches the playlists LiveData and this video's playlist items, then observes the
 * playlists on the main thread and passes each list to the adapter. The adapter gets this dialog
 * as its ShouldCheckListener. It asks shouldCheck, which reads the cached playlistsItems, and
 * reports toggles to checkChanged, which inserts or deletes a row in a new IO coroutine.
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
import androidx.recyclerview.widget.RecyclerView

import com.brideto.app.R
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.core.models.ModelPlaylist
import com.brideto.app.core.models.ModelPlaylistItem
import com.brideto.app.interfaces.ShouldCheckListener
import com.brideto.app.tabVideo.adapters.PlaylistDialogVideoAdapter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlaylistsDialogVideo() : DialogFragment(), ShouldCheckListener {
    // Both go in the arguments, so that a dialog the system re-creates gets them back.
    constructor(videoId: Int, modelGenericFile: ModelGenericFile) : this() {
        arguments = Bundle().apply { putInt("videoId", videoId); putSerializable("file", modelGenericFile) }
    }
    /**
     * Read lazily from the arguments, so first access throws if the no-argument constructor was
     * used without arguments.
     */
    val videoId by lazy { requireArguments().getInt("videoId") }
    val modelGenericFile by lazy { requireArguments().getSerializable("file") as ModelGenericFile }
    var videoAdapter: PlaylistDialogVideoAdapter? = PlaylistDialogVideoAdapter(this)
    var recyclerView: RecyclerView? = null
    var playlistsItems: List<ModelPlaylistItem>? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val titleStr = "Playlists\n${modelGenericFile.name}"
        val spannable = SpannableString(titleStr)
        // "Playlists" is nine characters, so the range 0 to 9 doubles only that heading and leaves
        // the file name on the next line at normal size.
        spannable.setSpan(
            RelativeSizeSpan(2f), 0, 9, 0
        ) // set size
        view.findViewById<TextView>(R.id.tv_title).text = spannable
        recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view_properties)
        recyclerView?.adapter = videoAdapter
        CoroutineScope(Dispatchers.IO).launch {
            val playlistsLive = VionDatabase.getInstance(requireContext()).getDAO().getPlaylists()
            // This is assigned before the observer is registered, so playlistsItems is already set
            // when the adapter first gets a list and calls shouldCheck.
            playlistsItems =
                VionDatabase.getInstance(requireContext()).getDAO().getPlaylistsOfThisVideo(videoId)
            withContext(Dispatchers.Main) {
                playlistsLive.observe(viewLifecycleOwner) {
                    videoAdapter?.setList(it as ArrayList<ModelPlaylist>)
                }
            }
        }
        view.findViewById<View>(R.id.btn_create_playlist)?.setOnClickListener {
            dismiss()
            VionUtils.showCreateVideoPlaylistDialog(context)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_playlists, container, false)
    }

    override fun shouldCheck(playlistId: Int): Boolean {
        // The non-null assertion throws if the adapter asks before the IO load has assigned
        // playlistsItems.
        return shouldCheck(playlistId, videoId, playlistsItems!!)
    }

    override fun checkChanged(checked: Boolean, playlistId: Int) {
        // A check inserts a new item that links this video to the playlist and carries the file's
        // type; an uncheck deletes that pair.
        if (checked) {
            val item = ModelPlaylistItem(
                0,
                videoId,
                playlistId,
                modelGenericFile.type,
            )
            CoroutineScope(Dispatchers.IO).launch {
                VionDatabase.getInstance(requireContext()).getDAO().insertVideoToPlaylist(item)
            }
        } else {
            CoroutineScope(Dispatchers.IO).launch {
                VionDatabase.getInstance(requireContext()).getDAO()
                    .deleteGenericFileFromPlaylist(playlistId, videoId)
            }
        }
    }

    private fun shouldCheck(
        playlistId: Int,
        videoId: Int,
        itemsList: List<ModelPlaylistItem>
    ): Boolean {
        // A row counts only if both ids match. Example: with items [(playlist 3, file 7)] and
        // videoId 7, playlist 3 gives true and playlist 4 gives false; an empty list always gives
        // false.
        for (item in itemsList) {
            if (item.playlistId == playlistId) {
                if (item.genericFileId == videoId) {
                    return true
                }
            }
        }
        return false
    }
}
