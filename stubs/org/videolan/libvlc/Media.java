// Stand-in for libvlc-all's org.videolan.libvlc.Media (its native code cannot load on the JVM): it reads the file's length, size and tracks with MediaMetadataRetriever; it decodes nothing.
package org.videolan.libvlc;

import android.media.MediaMetadataRetriever;

public class Media {

    /** Size of a media's video track, as the player reports it for its current track. */
    public static class VideoTrack {
        public final int width;
        public final int height;

        VideoTrack(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    final String path;
    long length;
    boolean hasAudio;
    VideoTrack videoTrack;

    public Media(LibVLC libVLC, String path) {
        this.path = path;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            length = duration == null ? 0 : Long.parseLong(duration);
            hasAudio = "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
            if ("yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO))) {
                videoTrack = new VideoTrack(toInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)),
                        toInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
            }
        } catch (Exception e) {
            // an unreadable file has no length and no tracks
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static int toInt(String value) {
        return value == null ? 0 : Integer.parseInt(value);
    }

    /** The player keeps what it needs, so releasing the caller's reference frees nothing here. */
    public void release() {
    }
}
