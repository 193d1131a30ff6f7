/*
 * Plays the video whose Uri arrives as the launching intent's data in an ExoPlayer and pads the
 * custom controller overlay by the system window insets. onCreate builds the player, prepares it
 * with the progressive source from getMediaSource, starts playback and binds it to the PlayerView.
 * Once the controller layout is attached to a window, resizeHuds installs the insets listener. The
 * exoPlayer field is the shared state: onPause, onStop and onUserLeaveHint only stop playback on
 * it, while onDestroy also releases it before the superclass teardown.
 */
package com.brideto.app.privateFolder.viewer

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.brideto.app.R

class VideoView : AppCompatActivity() {
    /**
     * Assigned in onCreate and read by every lifecycle callback below, which reach it through safe
     * calls.
     */
    var exoPlayer: ExoPlayer? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_view)
        val data = intent.data

        val player = SimpleExoPlayer.Builder(this).build()
        exoPlayer = player
        // With the source prepared and playWhenReady set, playback starts by itself once enough
        // data is buffered, with no separate play call.
        player.prepare(getMediaSource(data))
        exoPlayer!!.playWhenReady = true
        val playerView = findViewById<PlayerView>(R.id.player_view)
        playerView.player = exoPlayer

        val relativeLayout = findViewById<RelativeLayout>(R.id.custom_controller)
        // Installing the insets listener waits until the controller view is attached to a window,
        // the point from which the view can receive dispatched insets.
        relativeLayout.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                this@VideoView.resizeHuds()
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    /**
     * On each insets pass the controller is padded by the system window insets, so a 24 px status
     * bar and a 48 px navigation bar give top padding 24 and bottom padding 48. A null insets
     * object gives 0 on every side, and any exception while installing the listener is swallowed.
     */
    private fun resizeHuds() {
        try {
            val relativeLayout = this.findViewById<RelativeLayout>(R.id.custom_controller)
            if (relativeLayout != null) {
                relativeLayout.setOnApplyWindowInsetsListener(object :
                    View.OnApplyWindowInsetsListener {
                    override fun onApplyWindowInsets(v: View, insets: WindowInsets?): WindowInsets {
                        val relativeLayout = this@VideoView.findViewById<RelativeLayout>(
                            R.id.custom_controller
                        )
                        if (relativeLayout != null) {
                            relativeLayout.setPadding(
                                insets?.systemWindowInsetLeft ?: 0,
                                insets?.systemWindowInsetTop ?: 0,
                                insets?.systemWindowInsetRight ?: 0,
                                insets?.systemWindowInsetBottom ?: 0
                            )
                        }
                        // Returning consumed insets stops them from being passed on to the
                        // controller's children.
                        return insets?.consumeSystemWindowInsets()!!
                    }
                })
            }
        } catch (e: Exception) {
        }
    }

    /**
     * A progressive source reads a single media file. The data factory chooses a file, content or
     * network reader from the Uri scheme and sends "exoplayer" as the HTTP user agent. A null Uri
     * throws at data!!.
     */
    private fun getMediaSource(data: Uri?): MediaSource {
        val dataSourceFactory = DefaultDataSourceFactory(this, "exoplayer")
        return ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(data!!)
    }

    /**
     * The player is kept with its position instead of being released, and nothing here restarts
     * it.
     */
    override fun onPause() {
        super.onPause()
        try {
            exoPlayer?.playWhenReady = false
        } catch (e: java.lang.Exception) {
        }
    }

    override fun onStop() {
        super.onStop()
        try {
            exoPlayer?.playWhenReady = false
        } catch (e: java.lang.Exception) {
        }
    }

    /**
     * Runs when the user leaves the activity by choice, such as pressing Home, so playback stops
     * on that path too.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        try {
            exoPlayer?.playWhenReady = false
        } catch (e: java.lang.Exception) {
        }
    }

    /**
     * release frees the player's decoders and buffers before the superclass teardown runs.
     */
    override fun onDestroy() {
        try {
            exoPlayer?.playWhenReady = false
            exoPlayer?.release()
        } catch (e: java.lang.Exception) {
        }

        super.onDestroy()
    }
}
