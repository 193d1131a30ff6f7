/*
 * Holds the name, count and more-button views of one playlist item and sets no listeners, so any
 * click handling is up to the code that binds it.
 */
package com.brideto.app.tabVideo.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brideto.app.R

class VHVideoPlaylist(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Each view is found once here, so binding reuses these references instead of searching again.
     */
    var rootView: View = itemView.findViewById(R.id.root_view)
    var tvName: TextView = itemView.findViewById(R.id.tv_name)
    var tvCount: TextView = itemView.findViewById(R.id.tv_count)
    var btnMore: ImageView = itemView.findViewById(R.id.btn_more)

    companion object {
        @JvmStatic
        fun getInstance(parent: ViewGroup) : VHVideoPlaylist {
            val v = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_playlist_video, parent, false)
            return VHVideoPlaylist(v)
        }
    }
}
