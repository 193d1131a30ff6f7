package com.brideto.app.core

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

/**
 * The one sleep timer of the app: when it fires it broadcasts the services' kill actions ("6"
 * music, "7" VLC and ExoPlayer), which stop playback and remove the notification, and
 * ACTION_KILL_APPLICATION ("12"), on which the players and MusicActivity finish.
 */
object SleepTimer {
    /** Epoch milliseconds at which the timer fires, or -1 when none is set. */
    var willRunOn: Long = -1L

    private val handler = Handler(Looper.getMainLooper())
    private var task: Runnable? = null

    /** Replaces any timer set before with one that fires after delayMs. */
    fun scheduleNow(context: Context, delayMs: Long) {
        cancel()
        val appContext = context.applicationContext
        val runnable = Runnable {
            willRunOn = -1L
            task = null
            appContext.sendBroadcast(Intent(CONTRACT.ACTION_KILL_MUSIC_SERVICE))
            appContext.sendBroadcast(Intent(CONTRACT.ACTION_KILL_VIDEO_SERVICE))
            appContext.sendBroadcast(Intent(CONTRACT.ACTION_KILL_APPLICATION))
        }
        task = runnable
        willRunOn = System.currentTimeMillis() + delayMs
        handler.postDelayed(runnable, delayMs)
    }

    fun cancel() {
        task?.let { handler.removeCallbacks(it) }
        task = null
        willRunOn = -1L
    }
}
