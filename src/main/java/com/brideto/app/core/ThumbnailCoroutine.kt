/*
 * Builds a full-screen-kind video thumbnail from the path on the caller's dispatcher and passes
 * the bitmap to notifyThumbReady on the main thread; a null path does nothing.
 */
package com.brideto.app.core

import android.media.ThumbnailUtils
import android.provider.MediaStore
import com.brideto.app.interfaces.ThumbCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun thumbnailCoroutine(
    path: String?,
    thumbCallback: ThumbCallback?
) {
    if (path != null) {
        val bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND)
        withContext(Dispatchers.Main) {
            notifyThumbReady(thumbCallback, bitmap)
        }
    }
}
