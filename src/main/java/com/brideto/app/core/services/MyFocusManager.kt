/*
 * Requests and releases audio focus for playback, and turns the platform's focus changes into
 * calls on an OnFocusListener. play builds three cached objects in order (the change listener, the
 * audio attributes, then the focus request that wraps both) and requests focus, reporting the
 * immediate result through onGranted or onNotGranted. abandon hands the same cached request back
 * to the AudioManager, so it has an effect only after play has built one. Nothing clears the
 * cache, so the arguments of the first play call fix the listener, attributes and ducking
 * behaviour for all later calls.
 */
package com.brideto.app.core.services

import android.content.Context
import android.media.AudioManager
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat

class MyFocusManager {

    /**
     * The empty defaults let callers override only the focus events they care about.
     */
    open class OnFocusListener {
        open fun onGranted() {}
        open fun onNotGranted() {}
        open fun onTransientLoss() {}
        open fun onTransientLossCanDuck() {}
        open fun onFocusGain() {}
        open fun onFocusLoss() {}
    }

    private var listener: AudioManager.OnAudioFocusChangeListener? = null
    private var playbackAttributes: AudioAttributesCompat? = null
    private var focusRequest: AudioFocusRequestCompat? = null

    fun play(context: Context, am: AudioManager?, onFocusListener: OnFocusListener, propagateAllLossesToOnFocusLoss: Boolean = false, willPauseWhenDucked: Boolean = true, usage: Int = AudioAttributesCompat.USAGE_MEDIA, contentType: Int = AudioAttributesCompat.CONTENT_TYPE_MUSIC) {
        val audioManager = am
                ?: context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // This lambda is built only once, so it keeps the onFocusListener and
        // propagateAllLossesToOnFocusLoss from the first play call; listeners passed to later
        // calls receive only onGranted or onNotGranted.
        if (listener == null) {
            listener = AudioManager.OnAudioFocusChangeListener { focusChange ->
                when (focusChange) {
                    AudioManager.AUDIOFOCUS_GAIN -> {
                        onFocusListener.onFocusGain()
                    }
                    AudioManager.AUDIOFOCUS_LOSS -> {
                        onFocusListener.onFocusLoss()
                    }
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                        onFocusListener.onTransientLossCanDuck()
                        // With the flag set, a duckable loss fires both callbacks, transient
                        // first, so a caller that handles only onFocusLoss still stops.
                        if (propagateAllLossesToOnFocusLoss) onFocusListener.onFocusLoss()
                    }
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                        onFocusListener.onTransientLoss()
                        if (propagateAllLossesToOnFocusLoss) {
                            onFocusListener.onFocusLoss()
                        }
                    }
                }
            }
        }
        if (playbackAttributes == null) {
            playbackAttributes = AudioAttributesCompat.Builder()
                    .setUsage(usage)
                    .setContentType(contentType)
                    .build()
        }
        if (focusRequest == null) {
            // Requests full, non-transient focus; usage, contentType and willPauseWhenDucked take
            // effect only when this request is first built.
            val builder = AudioFocusRequestCompat.Builder(AudioManager.AUDIOFOCUS_GAIN)
            playbackAttributes?.let {
                focusRequest = builder
                        .setAudioAttributes(it)
                        .setWillPauseWhenDucked(willPauseWhenDucked)
                        .setOnAudioFocusChangeListener(listener!!)
                        .build()
            } ?: return
        }
        val res = AudioManagerCompat.requestAudioFocus(audioManager, focusRequest!!)
        if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            onFocusListener.onGranted()
        } else {
            onFocusListener.onNotGranted()
        }
    }

    fun abandon(context: Context, am: AudioManager?) {
        val audioManager = am
                ?: context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Does nothing when play has not yet built a request; the request stays cached, so a later
        // play reuses it.
        focusRequest?.let { AudioManagerCompat.abandonAudioFocusRequest(audioManager, it) }
    }
}
