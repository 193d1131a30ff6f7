/*
 * Holds one playlist row inflated from item_playlist, with its root view, name label and checkbox
 * looked up once at construction so an adapter can bind rows without repeated findViewById calls.
 */
package com.brideto.app.core

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brideto.app.R

class VHPlaylistDialog(itemView: View): RecyclerView.ViewHolder(itemView) {

    var rootView: View = itemView.findViewById(R.id.root_view)
    var tvName: TextView = itemView.findViewById(R.id.tv_name)
    var checkBox: CheckBox = itemView.findViewById(R.id.checkbox)

    companion object{
        @JvmStatic
        fun getInstance(parent: ViewGroup): VHPlaylistDialog{
            // Inflating with the parent but attachToRoot false applies the parent's layout params
            // while leaving attachment to RecyclerView.
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_playlist, parent, false)
            return VHPlaylistDialog(view)
        }
    }
}
