// Stand-in for libvlc-all's org.videolan.libvlc.util.VLCVideoLayout (its native code cannot load on the JVM): a plain FrameLayout that the player attaches to; nothing is drawn in it.
package org.videolan.libvlc.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {

    public VLCVideoLayout(Context context) {
        super(context);
    }

    public VLCVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
