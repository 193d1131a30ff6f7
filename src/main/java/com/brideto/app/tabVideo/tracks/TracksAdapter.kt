/*
 * Shows an array of libvlc TrackDescription entries by name, and setList replaces the array and
 * redraws. A row click sends the entry's name and id to the listener, then dismisses the
 * DialogFragment given through setDialog; each step runs only if its target was set.
 */
package com.brideto.app.tabVideo.tracks

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.R
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

/**
 * Lists a player's tracks (audio, video or subtitle) by name; a click hands the track's name and id
 * to the ClickListener and closes the dialog the list is shown in.
 */
class TracksAdapter : RecyclerView.Adapter<TracksAdapter.TrackHolder>() {

    interface ClickListener {
        fun onClicked(currentName: String, position: Int)
    }

    var media: Media? = null
    /**
     * Never null: setList keeps it an array, which is empty when no tracks are given.
     */
    private var list: Array<MediaPlayer.TrackDescription> = arrayOf()
    private var clickListener: ClickListener? = null
    private var dialog: DialogFragment? = null

    fun setList(tracks: Array<MediaPlayer.TrackDescription>?) {
        // A null array from the player becomes an empty one, so the list shows no rows instead of
        // failing.
        list = tracks ?: arrayOf()
        notifyDataSetChanged()
    }

    fun setClickListener(listener: ClickListener) {
        clickListener = listener
    }

    fun setDialog(dialogFragment: DialogFragment) {
        dialog = dialogFragment
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TrackHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_track, parent, false)
    )

    override fun onBindViewHolder(holder: TrackHolder, position: Int) {
        val track = list[position]
        holder.name.text = track.name
        holder.itemView.setOnClickListener {
            // The track's id, not its row index, goes into the listener's position parameter.
            clickListener?.onClicked(track.name, track.id)
            dialog?.dismiss()
        }
    }

    override fun getItemCount() = list.size

    class TrackHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.tv_track_name)
    }
}
