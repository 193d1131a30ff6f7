// Stand-in for libvlc-all's org.videolan.libvlc.MediaPlayer (its native code cannot load on the JVM): it keeps the player's state (media, time, length, rate, tracks, scale) and raises the events that its calls imply on the main thread (play: LengthChanged, SeekableChanged, Playing; the running clock: TimeChanged, and EndReached at the length); it decodes and draws nothing.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.videolan.libvlc.util.VLCVideoLayout;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {

    public static class Event {
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int SeekableChanged = 0x10d;
        public static final int LengthChanged = 0x111;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public enum ScaleType {
        SURFACE_BEST_FIT, SURFACE_FIT_SCREEN, SURFACE_FILL, SURFACE_ORIGINAL
    }

    /** How often the running clock raises TimeChanged. */
    private static final long TICK_MS = 250;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private EventListener listener;
    private Media media;
    private boolean opened;
    private boolean playing;
    private boolean released;
    private long time;
    private long lastTick;
    private float rate = 1f;
    private ScaleType videoScale = ScaleType.SURFACE_BEST_FIT;
    private int audioTrack = -1;
    private int videoTrack = -1;
    private int spuTrack = -1;
    private final List<TrackDescription> slaves = new ArrayList<>();
    private VLCVideoLayout videoLayout;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            advance();
            if (getLength() > 0 && time >= getLength()) {
                time = getLength();
                playing = false;
                raise(Event.TimeChanged);
                raise(Event.EndReached);
                return;
            }
            raise(Event.TimeChanged);
            handler.postDelayed(this, TICK_MS);
        }
    };

    /**
     * The LibVLC argument is ignored in this stub, while libVLC builds its native player from it;
     * nothing here is decoded.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    private void raise(int type) {
        final Event event = new Event(type);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && !released) listener.onEvent(event);
            }
        });
    }

    /** Moves the time on by the (rate-scaled) time passed since the last reading while playing. */
    private void advance() {
        long now = SystemClock.uptimeMillis();
        if (playing) time += (long) ((now - lastTick) * rate);
        lastTick = now;
    }

    public Media getMedia() {
        return media;
    }

    /** Loads a media stopped at its start; setting the same media again keeps its added subtitles. */
    public void setMedia(Media media) {
        boolean wasPlaying = playing;
        handler.removeCallbacks(tick);
        playing = false;
        opened = false;
        time = 0;
        if (media != this.media) slaves.clear();
        this.media = media;
        audioTrack = media != null && media.hasAudio ? 1 : -1;
        videoTrack = media != null && media.videoTrack != null ? 0 : -1;
        spuTrack = -1;
        if (wasPlaying) raise(Event.Stopped);
    }

    public void play() {
        if (media == null || playing || released) return;
        if (getLength() > 0 && time >= getLength()) time = 0;
        if (!opened) {
            opened = true;
            raise(Event.LengthChanged);
            raise(Event.SeekableChanged);
        }
        playing = true;
        lastTick = SystemClock.uptimeMillis();
        raise(Event.Playing);
        handler.postDelayed(tick, TICK_MS);
    }

    public void pause() {
        if (!playing) return;
        advance();
        playing = false;
        handler.removeCallbacks(tick);
        raise(Event.Paused);
    }

    public void release() {
        handler.removeCallbacks(tick);
        playing = false;
        released = true;
        media = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isSeekable() {
        // Any loaded media counts as seekable in this stub, whereas libVLC reports what the opened
        // media actually allows.
        return media != null;
    }

    public long getTime() {
        advance();
        return time;
    }

    public void setTime(long time) {
        advance();
        this.time = Math.max(0, getLength() > 0 ? Math.min(time, getLength()) : time);
        raise(Event.TimeChanged);
    }

    public long getLength() {
        return media == null ? 0 : media.length;
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        advance();
        this.rate = rate;
    }

    public ScaleType getVideoScale() {
        return videoScale;
    }

    public void setVideoScale(ScaleType videoScale) {
        this.videoScale = videoScale;
    }

    /** The display manager, subtitle and texture flags only matter to a real renderer. */
    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) {
        videoLayout = layout;
    }

    public void detachViews() {
        videoLayout = null;
    }

    public Media.VideoTrack getCurrentVideoTrack() {
        return media == null || videoTrack == -1 ? null : media.videoTrack;
    }

    /** Null when the media has no track of the kind; otherwise "Disable" (-1) and the tracks. */
    public TrackDescription[] getAudioTracks() {
        if (media == null || !media.hasAudio) return null;
        // This stub always offers one fixed audio track with id 1 named "Track 1", unlike libVLC,
        // which lists the media's real audio tracks and their names.
        return new TrackDescription[]{new TrackDescription(-1, "Disable"), new TrackDescription(1, "Track 1")};
    }

    public TrackDescription[] getVideoTracks() {
        if (media == null || media.videoTrack == null) return null;
        // This stub always offers one fixed video track with id 0 named "Track 1", unlike libVLC,
        // which lists the media's real video tracks.
        return new TrackDescription[]{new TrackDescription(-1, "Disable"), new TrackDescription(0, "Track 1")};
    }

    public TrackDescription[] getSpuTracks() {
        if (slaves.isEmpty()) return null;
        List<TrackDescription> list = new ArrayList<>();
        list.add(new TrackDescription(-1, "Disable"));
        list.addAll(slaves);
        return list.toArray(new TrackDescription[0]);
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public int getVideoTrack() {
        return videoTrack;
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    public boolean setAudioTrack(int id) {
        if (!has(getAudioTracks(), id)) return false;
        audioTrack = id;
        return true;
    }

    public boolean setVideoTrack(int id) {
        if (!has(getVideoTracks(), id)) return false;
        videoTrack = id;
        return true;
    }

    public boolean setSpuTrack(int id) {
        if (!has(getSpuTracks(), id)) return false;
        spuTrack = id;
        return true;
    }

    private static boolean has(TrackDescription[] tracks, int id) {
        if (tracks == null) return false;
        for (TrackDescription track : tracks) if (track.id == id) return true;
        return false;
    }

    /** Adds a subtitle file (type 0) as a spu track of the current media; select makes it current. */
    public boolean addSlave(int type, Uri uri, boolean select) {
        if (media == null || uri == null) return false;
        TrackDescription track = new TrackDescription(slaves.size() + 1, uri.getLastPathSegment());
        slaves.add(track);
        if (select) spuTrack = track.id;
        return true;
    }
}
