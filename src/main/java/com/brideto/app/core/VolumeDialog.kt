/*
 * onCreate builds a window without a title and sizes it to ten elevenths of the display width. It
 * then ties the seek bar to STREAM_MUSIC, with a range from 0 to the stream's maximum, starting at
 * the current volume.
 */
package com.brideto.app.core

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Point
import android.media.AudioManager
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.SeekBar
import com.brideto.app.R

/**
 * Dialog with one seek bar that sets the music stream's volume, in the stream's own steps.
 */
class VolumeDialog(var activity: Activity, var windowManager: WindowManager?) : Dialog(activity) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requestWindowFeature has to come before setContentView, since window features can't be
        // requested once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_volume)

        val size = Point()
        windowManager?.defaultDisplay?.getSize(size)
        try {
            // Multiplying before dividing keeps the integer math exact enough: a 1100-pixel
            // display gives 1000, whereas 10 / 11 alone would be 0.
            window?.setLayout(size.x * 10 / 11, WindowManager.LayoutParams.WRAP_CONTENT)
        } catch (e: Exception) {
        }

        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val seekbar = findViewById<SeekBar>(R.id.seekbar)
        seekbar.max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Progress is set before the listener is attached, so opening the dialog does not write
        // the volume.
        seekbar.progress = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Runs for user drags and programmatic changes alike; flags 0 changes the volume
                // without showing the system volume panel.
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
    }
}
