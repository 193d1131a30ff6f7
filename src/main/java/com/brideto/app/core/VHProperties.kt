/*
 * Holds one properties row inflated from item_properties, caching its root, title, subtitle and
 * separator views at construction so an adapter binds each row through these fields instead of
 * searching the view tree.
 */
package com.brideto.app.core

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brideto.app.R

class VHProperties(itemView: View): RecyclerView.ViewHolder(itemView) {

    var rootView: View = itemView.findViewById(R.id.root_view)
    var tvTitle: TextView = itemView.findViewById(R.id.tv_title)
    var tvSubtitle: TextView = itemView.findViewById(R.id.tv_subtitle)
    var vSeparator: View = itemView.findViewById(R.id.view_separator)

    companion object{
        @JvmStatic
        fun getInstance(parent: ViewGroup): VHProperties{
            // The parent supplies layout params, but attachToRoot is false because RecyclerView
            // attaches the row itself.
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_properties, parent, false)
            return VHProperties(view)
        }
    }
}
