/*
 * Binds a nullable list of AudioTrackModel rows to single-text holders. The owner sets the list,
 * the click listener and the dialog through setters before the user taps. A tap reports the
 * track's name, renderer index and group index, in that order, then dismisses the dialog if one
 * was set.
 */
package com.brideto.app.tabVideo.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brideto.app.R
import com.brideto.app.core.models.AudioTrackModel
import com.brideto.app.tabVideo.fragments.AudioTracksFrag

/**
 * Lists the audio tracks of the playing video; a tap hands the track's renderer index and group
 * index to the click listener and closes the dialog.
 */
class AudioTracksAdapter : RecyclerView.Adapter<AudioTracksAdapter.TrackHolder>() {
    /**
     * Null until setList is called; getItemCount answers 0 then, so onBindViewHolder and its
     * list!! run only once a list is set.
     */
    private var list: ArrayList<AudioTrackModel>? = null
    private var clickListener: ClickListener? = null
    private var dialog: AudioTracksFrag? = null

    interface ClickListener {
        fun onClicked(trackType: String?, groupIndex: Int, trackIndex: Int)
    }

    fun setList(list: ArrayList<AudioTrackModel>?) {
        this.list = list
        notifyDataSetChanged()
    }

    fun setClickListener(clickListener: ClickListener) {
        this.clickListener = clickListener
    }

    fun setDialog(dialog: AudioTracksFrag) {
        this.dialog = dialog
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrackHolder {
        return TrackHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_audio_track, parent, false)
        )
    }

    override fun onBindViewHolder(holder: TrackHolder, position: Int) {
        val track = list!![position]
        holder.tvName.text = track.name
        holder.itemView.setOnClickListener {
            // If no listener or no dialog was set, that step is skipped and the other one still
            // runs.
            clickListener?.onClicked(track.name, track.rendererIndex, track.groupIndex)
            dialog?.dismiss()
        }
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    class TrackHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tv_audio_track_name)
    }
}
