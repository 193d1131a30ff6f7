// Stand-in for ExoPlayer's extension-mediasession MediaSessionConnector: the served extension (2.19.1) does not fit the served core 2.14.2.
package com.google.android.exoplayer2.ext.mediasession;

import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;

import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.Player;

/** Joins a media session to a player: the session's media buttons reach the handler, its transport controls the player. */
public final class MediaSessionConnector {

    /** Handles the media button intents that the session receives. */
    public interface MediaButtonEventHandler {
        boolean onMediaButtonEvent(Player player, ControlDispatcher controlDispatcher, Intent mediaButtonEvent);
    }

    public final MediaSessionCompat mediaSession;
    private final ControlDispatcher controlDispatcher = new DefaultControlDispatcher();
    private Player player;
    private MediaButtonEventHandler mediaButtonEventHandler;

    public MediaSessionConnector(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
        mediaSession.setCallback(new SessionCallback());
    }

    /**
     * Here the player is only stored. ExoPlayer's connector also listens to the player and keeps
     * the session's playback state and metadata in step with it, so in this stub the session never
     * shows the player's state.
     */
    public void setPlayer(Player player) {
        this.player = player;
    }

    public void setMediaButtonEventHandler(MediaButtonEventHandler mediaButtonEventHandler) {
        this.mediaButtonEventHandler = mediaButtonEventHandler;
    }

    private final class SessionCallback extends MediaSessionCompat.Callback {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            if (player != null && mediaButtonEventHandler != null
                    && mediaButtonEventHandler.onMediaButtonEvent(player, controlDispatcher, mediaButtonEvent)) {
                return true;
            }
            return super.onMediaButtonEvent(mediaButtonEvent);
        }

        @Override
        public void onPlay() {
            if (player != null) controlDispatcher.dispatchSetPlayWhenReady(player, true);
        }

        @Override
        public void onPause() {
            if (player != null) controlDispatcher.dispatchSetPlayWhenReady(player, false);
        }

        @Override
        public void onSeekTo(long positionMs) {
            if (player != null) controlDispatcher.dispatchSeekTo(player, player.getCurrentWindowIndex(), positionMs);
        }

        @Override
        public void onStop() {
            if (player != null) controlDispatcher.dispatchStop(player, false);
        }
    }
}
