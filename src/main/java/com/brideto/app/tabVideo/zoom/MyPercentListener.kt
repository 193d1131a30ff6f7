package com.brideto.app.tabVideo.zoom

/**
 * Told the view's scale while MultiTouchListener pinch-zooms it; 1.0 is 100 %.
 */
interface MyPercentListener {
    fun onScale(scale: Float)
}
