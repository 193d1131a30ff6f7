package com.brideto.app.core.interfaces

import android.view.View

/**
 * Row clicks of a list, with the position and the clicked view.
 */
interface ClickListener {
    fun onClick(position: Int, v: View)

    fun onLongClick(position: Int, v: View)

    fun onMoreClick(position: Int, v: View)
}
