/*
 * Holds the three views of one inflated item_theme row so the adapter can bind them without
 * repeated lookups. The constructor is private, so rows come only from newInstance. newInstance
 * inflates with attachToRoot false because RecyclerView attaches the view itself.
 */
package com.brideto.app.settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.R

class VHTheme private constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val ivTheme: ImageView = itemView.findViewById(R.id.iv_theme)
    val vSelected: View = itemView.findViewById(R.id.v_selected)
    val tvName: TextView = itemView.findViewById(R.id.tv_name)

    companion object {
        fun newInstance(parent: ViewGroup): VHTheme {
            val layoutView = LayoutInflater.from(parent.context).inflate(
                R.layout.item_theme, parent, false
            )
            return VHTheme(layoutView)

        }
    }

}
