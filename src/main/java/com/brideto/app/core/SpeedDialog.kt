/*
 * Shows a seek bar that sets the ExoPlayer playback speed, with a label for the current factor and
 * a reset button. Progress from 0 to 200 maps to a factor of progress / 100, floored at 0.1. Every
 * change applies that factor to the player and writes it to the label. At creation the bar is
 * moved to the player's current speed.
 */
package com.brideto.app.core

import android.app.Activity
import android.app.Dialog
import android.graphics.Point
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackParameters
import com.brideto.app.R

class SpeedDialog(context: Activity, var windowManager: WindowManager?, var exoPlayer: ExoPlayer?) : Dialog(context) {



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_speed)

        val size = Point()

        if (windowManager != null && windowManager!!.defaultDisplay != null) {
            windowManager!!.defaultDisplay.getSize(size)
        }

        try {
            if (window != null) {
                // The width is ten elevenths of the display width, so 1080 px gives 981 px. The
                // height wraps the content.
                window!!.setLayout(size.x * 10 / 11, WindowManager.LayoutParams.WRAP_CONTENT)
            }
        } catch (ignored: Exception) {

        }


        // Caps the speed at 200 / 100 = 2.0x.
        val maxValue = 200

        val speedSeekbar = findViewById<SeekBar>(R.id.seekbar)
        speedSeekbar.max = maxValue
        val resetBtn = findViewById<Button>(R.id.btn_reset)

        resetBtn.setOnClickListener {
            val factorToSetIn = 100
            // If progress was not already 100, setting it fires onProgressChanged, which applies
            // and shows 1.00x.
            speedSeekbar.progress = factorToSetIn


        }

        speedSeekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // For example, progress 150 gives 1.5f, shown as "1.50x"; progress below 10 shows
                // the 0.1x that setSpeed applies.
                val factor = maxOf(progress, 10) / 100.0f
                setSpeed(factor, exoPlayer)
                setTextOfTv(factor, findViewById(R.id.tv_speed))
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })


        exoPlayer?.let {
            val factor = it.playbackParameters.speed
            setTextOfTv(factor, findViewById(R.id.tv_speed))
            // For example, a speed of 1.25x becomes progress 125. SeekBar clamps values above 200,
            // and whenever progress changes, the listener re-applies the clamped speed and
            // rewrites the label.
            speedSeekbar.progress = (factor * 100).toInt()
        }


    }


    fun setTextOfTv(speedFactor: Float, tv: TextView) {
        // Uses the default locale, so 1.5 shows as 1.50x, or with a comma as the decimal mark in
        // locales that use one.
        tv.text = String.format("%.2f", speedFactor) + "x"
    }

    fun setSpeed(speedFactor: Float, exoPlayer: ExoPlayer?) {
        var speedFactor = speedFactor
        // A zero or negative factor is replaced with 0.1 before it reaches the player.
        if (speedFactor <= 0) speedFactor = 0.1f

        val params = PlaybackParameters(speedFactor)

        exoPlayer?.playbackParameters = params

    }


}
