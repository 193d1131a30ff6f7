/*
 * Holds the views of one item_option row and fills the icon and name from a PlayListOption.
 */
package com.brideto.app.tabPlaylists

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.R
import com.brideto.app.core.models.PlayListOption

class VHOption(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var rootView: View = itemView.findViewById(R.id.root_view)

    /**
     * Nullable so a row layout without iv_logo still binds; the icon is then skipped.
     */
    var ivLogo: ImageView? = itemView.findViewById(R.id.iv_logo)
    var tvName: TextView = itemView.findViewById(R.id.tv_name)

    fun bind(option: PlayListOption) {
        ivLogo?.setImageResource(option.icon)
        tvName.text = option.name
    }

    companion object{
        @JvmStatic
        fun getInstance(parent: ViewGroup):VHOption{
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_option,parent,false)
            return VHOption(itemView)
        }
    }
}
