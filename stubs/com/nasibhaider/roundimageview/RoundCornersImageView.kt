// Stand-in for com.nasibhaider.roundimageview.RoundCornersImageView (not served): a frame holding the inner `imageView`.
package com.nasibhaider.roundimageview

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * A frame that holds one ImageView filling it; callers load pictures into [imageView].
 */
class RoundCornersImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    val imageView: ImageView = ImageView(context).also {
        it.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}
