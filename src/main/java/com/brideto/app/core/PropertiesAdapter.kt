/*
 * setList swaps in a whole list and redraws every row. onBindViewHolder then chooses, per
 * position, between the two text views and the separator view. Until setList is called,
 * getItemCount reports zero rows.
 */
package com.brideto.app.core

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.core.models.ModelProperties

/**
 * Lists a file's properties as title/subtitle rows; a null entry shows as a separator line.
 */
class PropertiesAdapter : RecyclerView.Adapter<VHProperties>() {
    private var list: ArrayList<ModelProperties?>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VHProperties {
        return VHProperties.getInstance(parent)
    }

    override fun onBindViewHolder(holder: VHProperties, position: Int) {
        val item = list?.get(position)
        val isSeparator = item == null
        // All three visibilities are set on every bind, because a recycled holder may last have
        // shown the other kind of row.
        holder.tvTitle.visibility = if (isSeparator) View.GONE else View.VISIBLE
        holder.tvSubtitle.visibility = if (isSeparator) View.GONE else View.VISIBLE
        holder.vSeparator.visibility = if (isSeparator) View.VISIBLE else View.GONE
        // For a separator, item is null, so both texts are cleared to null.
        holder.tvTitle.text = item?.title
        holder.tvSubtitle.text = item?.subtitle
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    fun setList(list: ArrayList<ModelProperties?>) {
        this.list = list
        notifyDataSetChanged()
    }
}
