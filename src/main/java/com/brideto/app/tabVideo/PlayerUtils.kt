/*
 * Groups stateless helpers for the video player. One copies the SurfaceView's current frame into a
 * bitmap through PixelCopy. Three open a picker for the audio, video or subtitle tracks of a
 * libVLC MediaPlayer. The pickers share one path: read the track list from the player, load it
 * into a TracksAdapter whose click calls back into that player, link the adapter to a TracksFrag,
 * and show the fragment as a dialog through the activity's support fragment manager.
 */
package com.brideto.app.tabVideo

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.view.PixelCopy
import android.view.SurfaceView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment

import com.brideto.app.R
import com.brideto.app.tabVideo.tracks.TracksAdapter
import com.brideto.app.tabVideo.tracks.TracksFrag

import org.videolan.libvlc.MediaPlayer

/**
 * All helpers live in the companion object and keep no state between calls.
 */
class PlayerUtils {

    companion object {
        // Copies the current frame of the SurfaceView into a bitmap using PixelCopy; the result is delivered on a separate thread
        fun usePixelCopy(videoView: SurfaceView, callback: (Bitmap?) -> Unit) {
            // The bitmap matches the view's current size. A view that has not been laid out has
            // width or height 0, which makes createBitmap throw IllegalArgumentException here,
            // outside the try, so the caller gets the exception rather than callback(null).
            val bitmap: Bitmap = Bitmap.createBitmap(videoView.width, videoView.height, Bitmap.Config.ARGB_8888)
            // Create a handler thread to receive the copy result.
            val handlerThread = HandlerThread("PixelCopier")
            try {
                // The thread must be started before its looper is read for the Handler below. Each
                // call creates and ends its own thread, so the callback runs on that thread and
                // not on the UI thread.
                handlerThread.start()
                PixelCopy.request(
                    videoView, bitmap,
                    { copyResult ->
                        if (copyResult == PixelCopy.SUCCESS) {
                            // On PixelCopy.SUCCESS the callback gets the bitmap filled from the
                            // surface; any other result gives null.
                            callback(bitmap)
                        } else callback(null)
                        // quitSafely runs only after the callback returns, so the thread serves
                        // exactly this one copy request.
                        handlerThread.quitSafely()
                    },
                    Handler(handlerThread.looper)
                )
            } catch (e: IllegalArgumentException) {
                // An IllegalArgumentException from PixelCopy.request is reported as null,
                // synchronously on the calling thread; the thread is ended as well.
                handlerThread.quitSafely()
                callback(null)
                e.printStackTrace()
            }
        }

        fun showAudioTrackDialog(context: Context?, mediaPlayer: MediaPlayer?) {
            // A null context, or any context that is not an AppCompatActivity, makes the call do
            // nothing, because the dialog needs supportFragmentManager.
            if (context!=null && context is AppCompatActivity) {
                val tracks = mediaPlayer?.audioTracks
                val adapter = TracksAdapter()
                adapter.media = mediaPlayer?.media
                adapter.setList(tracks)
                adapter.setClickListener(object : TracksAdapter.ClickListener {
                    override fun onClicked(currentName: String, position: Int) {
                        // The clicked row's position is passed as the track argument of
                        // setAudioTrack; with a null player the click does nothing.
                        mediaPlayer?.setAudioTrack(position)
                    }
                })

                val frag = TracksFrag(adapter)
                // Adapter and fragment refer to each other: the fragment gets the adapter in its
                // constructor, and the adapter is given the fragment afterwards.
                adapter.setDialog(frag)
                frag.setStyle(DialogFragment.STYLE_NORMAL,R.style.PlayerDialog60)
                // The localized title string also serves as the fragment tag.
                frag.show(context.supportFragmentManager,context.getString(R.string.audio_tracks))
            }
        }

        /**
         * This follows the audio dialog's steps and reuses TracksAdapter for video tracks.
         */
        fun showVideoTrackDialog(context: Context?, mediaPlayer: MediaPlayer?){
            if (context!=null && context is AppCompatActivity) {
                val tracks = mediaPlayer?.videoTracks
                val adapter = TracksAdapter()
                adapter.media = mediaPlayer?.media
                adapter.setList(tracks)
                adapter.setClickListener(object : TracksAdapter.ClickListener {
                    override fun onClicked(currentName: String, position: Int) {
                        // Same mapping as the audio dialog, with the row position passed to
                        // setVideoTrack.
                        mediaPlayer?.setVideoTrack(position)
                    }
                })

                val frag = TracksFrag(adapter)
                adapter.setDialog(frag)
                frag.setStyle(DialogFragment.STYLE_NORMAL,R.style.PlayerDialog60)
                frag.show(context.supportFragmentManager,context.getString(R.string.video_tracks))
            }
        }

        fun showSubtitlesTrackDialog(context: Context?, mediaPlayer: MediaPlayer?){
            if (context!=null && context is AppCompatActivity) {
                val tracks = mediaPlayer?.spuTracks
                val adapter = TracksAdapter()
                adapter.media = mediaPlayer?.media
                adapter.setList(tracks)
                adapter.setClickListener(object : TracksAdapter.ClickListener {
                    override fun onClicked(currentName: String, position: Int) {
                        // spuTracks and setSpuTrack are libVLC's subtitle track calls, so this
                        // dialog lists and switches subtitles.
                        mediaPlayer?.setSpuTrack(position)
                    }
                })

                val frag = TracksFrag(adapter)
                adapter.setDialog(frag)
                frag.setStyle(DialogFragment.STYLE_NORMAL,R.style.PlayerDialog60)
                frag.show(context.supportFragmentManager,context.getString(R.string.subtitle_tracks))
            }
        }
    }

}
