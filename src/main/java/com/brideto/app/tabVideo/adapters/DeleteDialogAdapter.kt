/*
 * Supplies dialog rows that each show one file's name in the platform's single-line text layout.
 */
package com.brideto.app.tabVideo.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.brideto.app.core.models.ModelGenericFile

class DeleteDialogAdapter(private val mContext: Context, var list: List<ModelGenericFile>):
        ArrayAdapter<Any>(mContext, 0, list) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses the row the list offers for recycling and inflates a new one only when none is
        // given.
        val v = convertView ?: LayoutInflater.from(mContext)
                .inflate(android.R.layout.simple_list_item_1, parent, false)
        val tv = v.findViewById<TextView>(android.R.id.text1)
        // The text comes from the list property, while the row count comes from the list given to
        // the superclass.
        tv.text = list[position].name
        return v
    }

}
