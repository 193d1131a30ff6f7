/*
 * Shows a title-less dialog whose seek bar sets the brightness of the hosting activity's window,
 * not the system setting. The dialog is sized to 10/11 of the display width. The bar starts from
 * the window's current value, and each positive move writes progress / 100 back into the activity
 * window's attributes.
 */
package com.brideto.app.core

import android.app.Activity
import android.app.Dialog
import android.graphics.Point
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.SeekBar
import com.brideto.app.R

class BrightnessDialog(var activity: Activity, var windowManager: WindowManager?) : Dialog(activity) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_brightness)

        val size = Point()
        windowManager?.defaultDisplay?.getSize(size)

        try {
            // For a display 1100 px wide the dialog gets 1000 px, and its height wraps the
            // content.
            window?.setLayout(size.x * 10 / 11, WindowManager.LayoutParams.WRAP_CONTENT);
        } catch (e: Exception) {
        }

        val lp = activity.window.attributes
        // screenBrightness is a fraction, so 0.45 becomes 45 on the bar.
        var brightness = (lp.screenBrightness * 100).toInt()
        val seekbar = findViewById<SeekBar>(R.id.seekbar)

        seekbar.progress = brightness
        seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress 0 is ignored, so dragging to the left end leaves the last positive
                // brightness in place.
                if(progress<=0){
                    return
                }
                val layoutParams = activity.window.attributes
                layoutParams.screenBrightness = progress / 100.0f
                activity.window.attributes = layoutParams
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        })
    }
}
