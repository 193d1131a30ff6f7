package com.brideto.app.ads

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.brideto.app.R

/**
 * A list row that holds a banner ad; AdsUtils.loadAppLovinBanner fills its container.
 */
class VHAd(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var container: LinearLayout = itemView.findViewById(R.id.container)

    companion object {
        /**
         * The same row serves the list and the grid layout.
         */
        @JvmStatic
        fun getInstance(parent: ViewGroup, isList: Boolean): VHAd {
            val v = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_ad, parent, false)
            return VHAd(v)
        }
    }
}
