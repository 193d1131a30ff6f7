/*
 * Holds the child views of one video item, inflated from a list or grid layout, so an adapter can
 * fill them when binding. getInstance inflates the layout, the constructor looks each view up
 * once, and setOnClickListener sends taps, long presses and more-button taps to one ClickListener
 * with the item's position.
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
import com.nasibhaider.roundimageview.RoundCornersImageView

class VHVideo(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Both layouts need every id below, because a missing one yields null, which throws when
     * stored in these non-null fields.
     */
    var rootView: View = itemView.findViewById(R.id.root_view)
    var ivRound: RoundCornersImageView = itemView.findViewById(R.id.iv_logo)
    var ivLogo = ivRound.imageView
    var tvName: TextView = itemView.findViewById(R.id.tv_name)
    var tvWidthSize: TextView = itemView.findViewById(R.id.tv_width_n_size)
    var tvDate: TextView = itemView.findViewById(R.id.tv_date)
    var tvDuration: TextView = itemView.findViewById(R.id.tv_duration)
    var tvFolder: TextView = itemView.findViewById(R.id.tv_folder)
    var btnMore: ImageView = itemView.findViewById(R.id.btn_more)
    var vSelected: View = itemView.findViewById(R.id.v_selected)

    fun setOnClickListener(listener: ClickListener): RecyclerView.ViewHolder {
        // The position is read when the event fires, so it follows later moves of the item, and
        // returning true consumes the long press so no click follows it.
        rootView.setOnLongClickListener {
            listener.onLongClick(adapterPosition, it)
            return@setOnLongClickListener true
        }
        rootView.setOnClickListener { listener.onClick(adapterPosition, it) }
        btnMore.setOnClickListener { listener.onMoreClick(adapterPosition, it) }
        return this
    }

    companion object {
        @JvmStatic
        fun getInstance(parent: ViewGroup, isList: Boolean) : VHVideo {
            val v = LayoutInflater
                .from(parent.context)
                .inflate(
                    if (isList) R.layout.item_video_list else R.layout.item_video_grid,
                    parent,
                    false
                )
            return VHVideo(v)
        }
    }
}
