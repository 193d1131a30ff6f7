/*
 * Lets the user choose a sleep-timer length in minutes and seconds, then schedules or cancels
 * SleepTimer with it. onCreateView inflates the layout, binds the seven views, wires the four
 * buttons and ends by calling setViews to show any run time already set. The plus and minus
 * buttons step whichever text field applies by focus. Set reads both fields, turns them into
 * milliseconds and passes that delay to SleepTimer.scheduleNow.
 */
package com.brideto.app.core

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.brideto.app.R
import java.text.SimpleDateFormat

class SleepTimerDialog : DialogFragment() {

    /**
     * All seven views are bound in onCreateView, and they are lateinit, so reading them before
     * that call throws.
     */
    lateinit var edSeconds: EditText
    lateinit var edMinutes: EditText
    lateinit var tvSleepingTime: TextView
    lateinit var btnCancel: View
    lateinit var btnSet: View
    lateinit var btnIncrease: View
    lateinit var btnDecrease: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val convertView = inflater.inflate(R.layout.dialog_sleep_timer, container, false)

        edSeconds = convertView.findViewById(R.id.ed_seconds)
        edMinutes = convertView.findViewById(R.id.ed_minutes)
        tvSleepingTime = convertView.findViewById(R.id.tv_sleeping_time)

        btnCancel = convertView.findViewById(R.id.btn_cancel_timer)
        btnSet = convertView.findViewById(R.id.btn_set_timer)
        btnIncrease = convertView.findViewById(R.id.btn_increase_time)
        btnDecrease = convertView.findViewById(R.id.btn_decrease_time)

        btnSet.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // An empty field counts as zero, so the user may fill in only minutes or only
                // seconds.
                var minutes:Long = 0
                if (!TextUtils.isEmpty(edMinutes.text)) {
                    minutes = edMinutes.text.toString().toLong()
                }

                var seconds:Long = 0
                if (!TextUtils.isEmpty(edSeconds.text)) {
                    seconds = edSeconds.text.toString().toLong()
                }

                // For example, 2 minutes and 5 seconds give 120000 + 5000 = 125000 ms. Seconds
                // above 59 are simply added, so 90 seconds gives 90000 ms.
                val delay = minutes * 60 * 1000 + seconds * 1000

                // A delay under 10000 ms shows a toast and returns before dismiss(), so the dialog
                // stays open for the user to change the values.
                if (delay < 10 * 1000) {
                    VionUtils.showToast(context, R.string.atleast)
                    return
                }
                // Passes the application context, which stays valid after dismiss() below closes
                // this dialog.
                SleepTimer.scheduleNow(requireContext().applicationContext, delay)
                VionUtils.showToast(context, R.string.timer_set)
                dismiss()
            }
        })

        btnIncrease.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                // Only the seconds field is checked for focus. Any other state, including no focus
                // at all, steps the minutes field.
                if (edSeconds.hasFocus()) {
                    var value:Long = 0
                    if (!TextUtils.isEmpty(edSeconds.text)) {
                        value = edSeconds.text.toString().toLong()
                    }

                    // There is no upper bound here, unlike the decrease path below.
                    value++;

                    edSeconds.setText(value.toString())
                } else {
                    var value: Long = 0
                    if (!TextUtils.isEmpty(edMinutes.text)) {
                        value = edMinutes.text.toString().toLong()
                    }

                    value++;

                    edMinutes.setText(value.toString())
                }
            }
        })

        btnDecrease.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                if (edSeconds.hasFocus()) {
                    var value: Long = 0
                    if (!TextUtils.isEmpty(edSeconds.text)) {
                        value = edSeconds.text.toString().toLong()
                    }

                    value--;
                    // Clamps at zero, so the field never shows a negative count: 0 minus one stays
                    // 0.
                    value = Math.max(0, value)
                    edSeconds.setText(value.toString())
                } else {
                    var value:Long = 0
                    if (!TextUtils.isEmpty(edMinutes.text)) {
                        value = edMinutes.text.toString().toLong()
                    }

                    value--;
                    value = Math.max(0, value)
                    edMinutes.setText(value.toString())
                }
            }
        })

        btnCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Cancels and closes the same way whether or not a timer was pending.
                SleepTimer.cancel()
                VionUtils.showToast(context, R.string.timer_cancelled)
                dismiss()
            }
        })

        setViews()
        return convertView
    }

    private fun setViews() {

        // A willRunOn of -1 marks that no run is pending, and the label is left empty.
        if (SleepTimer.willRunOn == -1L) {
            tvSleepingTime.setText("")
        } else {

            // Formats willRunOn as epoch milliseconds in 12-hour form with an AM/PM marker. It is
            // read only once, when the view is created, so the label does not change while the
            // dialog stays open.
            val date: SimpleDateFormat = SimpleDateFormat("hh:mm:ss a")
            val time = SleepTimer.willRunOn
            val formattedDate: String = date.format(time)
            tvSleepingTime.setText("Will sleep at\n"+formattedDate)
        }


    }

}
