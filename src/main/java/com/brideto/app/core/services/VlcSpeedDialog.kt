/*
 * Shows a dialog that sets a VLC player's playback rate from a seek bar and shows the rate as
 * text. onCreate sizes the window and wires the reset button and the seek bar listener. Only after
 * that does it seed the bar from the player's current rate, so the seeding goes through the same
 * listener that applies the rate.
 */
package com.brideto.app.core.services

import android.app.Activity
import android.app.Dialog
import android.graphics.Point
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView

import com.brideto.app.R

import org.videolan.libvlc.MediaPlayer

class VlcSpeedDialog(context: Activity, var windowManager: WindowManager?, var vlcPlayer: MediaPlayer?) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_speed)
        val p = Point()
        val display = windowManager?.defaultDisplay
        display?.getSize(p)
        try {
            // Width is ten elevenths of the display; for example, 1080 px gives 10800 / 11 = 981
            // px after integer division.
            window?.setLayout(p.x * 10 / 11, WindowManager.LayoutParams.WRAP_CONTENT)
        } catch (e: Exception) {
        }
        val seekBar = findViewById<SeekBar>(R.id.seekbar)
        // Progress counts hundredths of the rate, so 0..400 covers 0.00x to 4.00x, and 100 is
        // normal speed.
        seekBar.max = 400
        findViewById<Button>(R.id.btn_reset).setOnClickListener {
            // Setting progress in code still fires onProgressChanged, which applies 1.0x to both
            // the player and the label.
            seekBar.progress = 100
        }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // For example, progress 150 gives 1.5f, which is shown as "1.50x".
                val speed = progress / 100.0f
                setSpeed(speed, vlcPlayer)
                val tvSpeed = findViewById<TextView>(R.id.tv_speed)
                setTextOfTv(speed, tvSpeed)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }

        })
        val currentSpeed = vlcPlayer?.rate
        if (currentSpeed != null) {
            val tvSpeed = findViewById<TextView>(R.id.tv_speed)
            setTextOfTv(speed = currentSpeed, tv = tvSpeed)
            // The conversion truncates toward zero: a rate of 1.257 becomes progress 125, and if
            // that moves the bar, the listener sets the rate back to 1.25. Rates above 4.0 are
            // clamped to 400.
            seekBar.progress = (currentSpeed * 100).toInt()
        }
    }

    fun setTextOfTv(speed: Float, tv: TextView) {
        // Formatting uses the default locale, so the decimal separator may be a comma.
        val formattedNumber = String.format("%.2f", speed);
        tv.text = "${formattedNumber}x"
    }

    fun setSpeed(speed: Float, vlcPlayer: MediaPlayer?) {
        vlcPlayer?.setRate(speed)
    }
}
