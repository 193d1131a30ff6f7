/*
 * Holds the views of one folder item and routes its click, long press and more-button tap to a
 * ClickListener with the item's position, returning itself so setup can chain from getInstance.
 */
package com.brideto.app.tabVideo.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brideto.app.R
import com.brideto.app.core.interfaces.ClickListener

class VHVideoFolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var rootView: View = itemView.findViewById(R.id.root_view)
    var ivLogo: ImageView = itemView.findViewById(R.id.iv_logo)
    var tvName: TextView = itemView.findViewById(R.id.tv_name)
    var tvIcon: TextView = itemView.findViewById(R.id.tv_icon)
    var btnMore: View = itemView.findViewById(R.id.btn_more)

    fun setOnClickListener(listener: ClickListener): VHVideoFolder {
        rootView.setOnClickListener { listener.onClick(adapterPosition, it) }
        // Returning true marks the long press as handled, so no ordinary click is also delivered.
        rootView.setOnLongClickListener {
            listener.onLongClick(adapterPosition, it)
            return@setOnLongClickListener true
        }
        btnMore.setOnClickListener { listener.onMoreClick(adapterPosition, it) }
        return this
    }

    companion object {
        @JvmStatic
        fun getInstance(parent: ViewGroup) : VHVideoFolder {
            // attachToRoot is false because RecyclerView adds the view itself, and parent is still
            // passed so the root's layout params are kept.
            val v = LayoutInflater
                .from(parent.context)
                .inflate(
                    R.layout.item_music_folder,
                    parent,
                    false
                )
            return VHVideoFolder(v)
        }
    }
}
