// Stand-in for libvlc-all's org.videolan.libvlc.LibVLC (its native code cannot load on the JVM): it only keeps the context and options; nothing is decoded.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    final Context context;
    final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.context = context;
        this.options = options == null ? new ArrayList<String>() : new ArrayList<String>(options);
    }

    /** Nothing native is held, so there is nothing to free. */
    public void release() {
    }
}
