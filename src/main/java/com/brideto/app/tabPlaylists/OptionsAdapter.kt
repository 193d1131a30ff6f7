/*
 * Adapter for the fixed rows of built-in playlist options. Each row is bound from a PlayListOption
 * through VHOption, and a tap is routed to the OptionChosenCallback according to the row's
 * position. The meaning of a row comes from its index, not from its data, so the list handed to
 * changeList must keep the order the click mapping expects.
 */
package com.brideto.app.tabPlaylists

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.core.models.PlayListOption
import com.brideto.app.interfaces.OptionChosenCallback

class OptionsAdapter(
    var context: Context,
    var callback: OptionChosenCallback?,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var list: ArrayList<PlayListOption> = ArrayList()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder {
        return VHOption.getInstance(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val playListOption = list[position]
        if (holder is VHOption) {
            holder.bind(playListOption)
            holder.rootView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Positions 0 to 4 map to all, favourite, recently added, most played and
                    // never played; any other position does nothing, and so does a tap when
                    // callback is null.
                    when (position) {
                        0 -> {
                            callback?.onAllClick()
                        }
                        1 -> {
                            callback?.onFavouriteClick()

                        }
                        2 -> {
                            callback?.onRecentlyAddedClick()

                        }
                        3 -> {
                            callback?.onMostPlayedClick()

                        }
                        4 -> {
                            callback?.onNeverPlayedClick()
                        }
                    }
                }
            })
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    fun changeList(list: ArrayList<PlayListOption>) {
        this.list = list
        // Rebinds every row, which also sets the click listeners again with the current positions.
        notifyDataSetChanged()
    }
}
