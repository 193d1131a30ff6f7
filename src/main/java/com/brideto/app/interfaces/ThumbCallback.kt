/*
 * Delivers a thumbnail bitmap once it is ready; the bitmap may be null.
 */
package com.brideto.app.interfaces

import android.graphics.Bitmap

interface ThumbCallback {
    fun onThumbReady(bitmap: Bitmap?)
}
