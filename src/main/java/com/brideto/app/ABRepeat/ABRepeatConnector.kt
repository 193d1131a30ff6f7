/*
 * Two public constructors, one per player service type, hand the private constructor the service's
 * abRepeat LiveData and lambdas that call setANow or setBNow. Each then registers this object as
 * the service's ABListener and seeds both labels from aTime and bTime. The init block wires the
 * panel's views once. After that the service pushes each new mark through setATime and setBTime,
 * which rewrite the labels. With a null service the buttons do nothing, the switch is tied to
 * nothing and both labels read --:--.
 */
package com.brideto.app.ABRepeat

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.MutableLiveData
import com.brideto.app.R
import com.brideto.app.core.VionUtils
import com.brideto.app.core.services.VideoService
import com.brideto.app.core.services.VlcService

/**
 * Joins the A-B repeat panel (layout_ab_repeat) to a player service: its buttons set A and B at the
 * current time, its switch turns abRepeat on and off, and it shows the two marks the service reports.
 */
class ABRepeatConnector private constructor(
    activity: AppCompatActivity,
    private val layout: View,
    abRepeat: MutableLiveData<Boolean>?,
    setA: () -> Unit,
    setB: () -> Unit
) : ABListener {

    constructor(activity: AppCompatActivity, service: VlcService?, layout: View) :
            this(activity, layout, service?.abRepeat, { service?.setANow() }, { service?.setBNow() }) {
        service?.setABListener(this)
        setATime(service?.aTime ?: -1)
        setBTime(service?.bTime ?: -1)
    }

    constructor(activity: AppCompatActivity, service: VideoService?, layout: View) :
            this(activity, layout, service?.abRepeat, { service?.setANow() }, { service?.setBNow() }) {
        service?.setABListener(this)
        setATime(service?.aTime ?: -1)
        setBTime(service?.bTime ?: -1)
    }

    init {
        layout.findViewById<Button>(R.id.btn_set_a).setOnClickListener { setA() }
        layout.findViewById<Button>(R.id.btn_set_b).setOnClickListener { setB() }
        val switch = layout.findViewById<SwitchCompat>(R.id.switch_ab_repeat)
        // Setting isChecked here fires the change listener below, and its equality check stops the
        // same value from being written back into abRepeat.
        abRepeat?.observe(activity) { switch.isChecked = it }
        switch.setOnCheckedChangeListener { _, checked ->
            if (abRepeat?.value != checked) abRepeat?.value = checked
        }
        layout.findViewById<Button>(R.id.btn_close_ab).setOnClickListener { layout.visibility = View.GONE }
    }

    override fun setATime(time: Long) {
        layout.findViewById<TextView>(R.id.tv_a_time).text = format(time)
    }

    override fun setBTime(time: Long) {
        layout.findViewById<TextView>(R.id.tv_b_time).text = format(time)
    }

    /**
     * Only -1 shows as --:--; any other value, e.g. 65000, is formatted by VionUtils.formatMillis.
     */
    private fun format(time: Long) = if (time == -1L) "--:--" else VionUtils.formatMillis(time)
}
