/*
 * A DialogFragment that inflates a layout holding one RecyclerView and gives it a vertical
 * LinearLayoutManager and the AudioTracksAdapter passed to its constructor. That adapter closes
 * this dialog after a tap, provided setDialog has been called on it.
 */
package com.brideto.app.tabVideo.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brideto.app.R
import com.brideto.app.tabVideo.adapters.AudioTracksAdapter

/**
 * The audio tracks dialog of the ExoPlayer screen: a list filled by the given adapter.
 */
class AudioTracksFrag(val adapter: AudioTracksAdapter) : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_audio_tracks, container, false)
    }

    /**
     * The list is wired here rather than in onCreateView, once the inflated view exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view_audio_tracks)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
    }
}
