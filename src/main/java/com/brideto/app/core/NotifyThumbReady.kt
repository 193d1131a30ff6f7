/*
 * Passes a bitmap, possibly null, to the callback if one is set.
 */
package com.brideto.app.core

import android.graphics.Bitmap
import com.brideto.app.interfaces.ThumbCallback

fun notifyThumbReady(thumbCallback: ThumbCallback?, bitmap: Bitmap?) {
    thumbCallback?.onThumbReady(bitmap)
}
