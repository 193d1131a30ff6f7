package com.brideto.app.core.interfaces

import android.view.View

/**
 * The View argument is nullable, so implementations must handle calls that carry no View.
 */
interface ClickListener {
    fun onClick(position: Int, v: View?)

    fun onLongClick(position: Int, v: View?)

    fun onMoreClick(position: Int, v: View?)
}
