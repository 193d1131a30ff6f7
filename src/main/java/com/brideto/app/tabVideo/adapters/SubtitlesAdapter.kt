/*
 * Holds a replaceable list of OpenSubtitleItem results and draws each one as a single text row
 * showing its subFileName. setList swaps the whole list and redraws every row, and the click
 * listener, if set, is called with the bound item.
 */
package com.brideto.app.tabVideo.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.R
import com.quararia.opensubtitlesandroid.models.OpenSubtitleItem

/**
 * The online subtitle search results: one row per subtitle with its file name; a tap hands the
 * item to the click listener (OnlineSubtitlesDialog downloads it).
 */
class SubtitlesAdapter : RecyclerView.Adapter<SubtitlesAdapter.VHSubtitle>() {

    interface ClickListener {
        fun onClicked(openSubtitleItem: OpenSubtitleItem?)
    }

    /**
     * Starts empty, so the list shows no rows until setList is called.
     */
    private var list: List<OpenSubtitleItem> = ArrayList()
    private var clickListener: ClickListener? = null

    fun setList(list: List<OpenSubtitleItem>) {
        this.list = list
        notifyDataSetChanged()
    }

    fun setClickListener(clickListener: ClickListener) {
        this.clickListener = clickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VHSubtitle {
        return VHSubtitle(LayoutInflater.from(parent.context).inflate(R.layout.item_subtitle, parent, false))
    }

    override fun onBindViewHolder(holder: VHSubtitle, position: Int) {
        val item = list[position]
        holder.tvName.text = item.subFileName
        // The click lambda is set again on every bind and captures this item, so a recycled holder
        // reports the row it now shows rather than an earlier one.
        holder.itemView.setOnClickListener { clickListener?.onClicked(item) }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    class VHSubtitle(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
    }
}
