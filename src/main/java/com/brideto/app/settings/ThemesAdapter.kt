/*
 * Shows each ModelTheme as a row and turns a tap into a single selection. Rows are bound from the
 * shared list, and each entry's isSelected flag controls whether its vSelected mark is visible. A
 * tap clears every flag, sets the tapped entry's flag, notifies the listener and redraws all rows.
 */
package com.brideto.app.settings

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class ThemesAdapter(
    val list: ArrayList<ModelTheme>, val themeSelectedListener: ThemeSelectedListener) :
    RecyclerView.Adapter<VHTheme>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VHTheme {
        return VHTheme.newInstance(parent)
    }

    override fun onBindViewHolder(holder: VHTheme, position: Int) {

        val item = list[position]
        holder.tvName.text = list[position].themeName
        holder.tvName.setTextColor(item.overlayColor)
        holder.ivTheme.setBackgroundResource(list[position].themeBackground)

        if (item.isSelected) {
            holder.vSelected.visibility = View.VISIBLE
        } else {
            holder.vSelected.visibility = View.GONE
        }

        holder.itemView.setOnClickListener {

            // Clearing every flag first leaves only the tapped entry selected.
            // notifyDataSetChanged then rebinds every row so the previous mark disappears.
            deSelectAll()

            item.isSelected = true
            themeSelectedListener.onThemeSelected(item.themeInt)

            notifyDataSetChanged()

        }

    }

    fun deSelectAll() {

        for (theme in list) {
            theme.isSelected = false
        }

    }

    override fun getItemCount(): Int {
        return list.size
    }

}
