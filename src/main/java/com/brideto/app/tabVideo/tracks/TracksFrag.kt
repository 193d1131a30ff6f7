/*
 * A DialogFragment whose view is a vertical RecyclerView bound to the TracksAdapter it was built
 * with, titled with the tag passed to show().
 */
package com.brideto.app.tabVideo.tracks

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.R

/**
 * Dialog that shows a track list (its tag is the title) from the given adapter.
 */
class TracksFrag(private val adapter: TracksAdapter) : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The dialog exists by the time onCreateView runs, so setting its title here takes effect
        // before the dialog is shown.
        dialog?.setTitle(tag)
        val view = inflater.inflate(R.layout.dialog_tracks, container, false)
        val recycler = view.findViewById<RecyclerView>(R.id.recycler_tracks)
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = adapter
        return view
    }
}
