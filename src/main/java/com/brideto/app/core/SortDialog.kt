/*
 * Shows the saved sort field and sort direction as two radio groups, and saves each new choice
 * through VionUtils as soon as it is checked. onCreate sizes the window, restores the saved
 * checks, and only then attaches one listener shared by both groups, so restoring the checks does
 * not write the values back. The refresh button broadcasts CONTRACT.ACTION_RESORT and closes the
 * dialog.
 */
package com.brideto.app.core

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.RadioGroup
import com.brideto.app.R

class SortDialog(context: Activity,
                 var windowManager: WindowManager?) : Dialog(context) {

    var rGroupSort: RadioGroup? = null
    var rGroupSortStyle: RadioGroup? = null
    var btnRefreshLists: View? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.sort_dialog)

        // The size stays 0 x 0 when no window manager or display is given.
        val size = Point()

        if (windowManager != null && windowManager!!.defaultDisplay != null) {
            windowManager!!.defaultDisplay.getSize(size)
        }

        try {
            if (window != null) {
                // The width is ten elevenths of the display width, using integer division: 1080 px
                // gives 10800 / 11 = 981 px. The height wraps the content.
                window!!.setLayout(size.x * 10 / 11, WindowManager.LayoutParams.WRAP_CONTENT)
            }
        } catch (e: Exception) {
        }

        rGroupSort = findViewById(R.id.radio_group_sort)
        rGroupSortStyle = findViewById(R.id.radio_group_sortstyle)
        btnRefreshLists = findViewById<View>(R.id.btn_refresh_lists)

        // A stored value that matches no branch leaves this group with nothing checked.
        when (VionUtils.getSort(context)) {
            CONTRACT.SORT_BY_DATE -> if (rGroupSort != null) rGroupSort!!.check(R.id.rb_by_date)
            CONTRACT.SORT_BY_NAME -> if (rGroupSort != null) rGroupSort!!.check(R.id.rb_by_name)
            CONTRACT.SORT_BY_SIZE -> if (rGroupSort != null) rGroupSort!!.check(R.id.rb_by_size)
            CONTRACT.SORT_BY_LENGTH -> if (rGroupSort != null) rGroupSort!!.check(R.id.rb_by_length)
        }

        when (VionUtils.getSortStyle(context)) {
            CONTRACT.SORT_STYLE_ASCENDING -> if (rGroupSortStyle != null) rGroupSortStyle!!.check(R.id.rb_by_ascending)
            CONTRACT.SORT_STYLE_DESCENDING -> if (rGroupSortStyle != null) rGroupSortStyle!!.check(R.id.rb_by_descending)
        }


        // One listener serves both groups because their radio button ids are distinct, so each id
        // maps to exactly one setting.
        val listener = RadioGroup.OnCheckedChangeListener { group, checkedId ->
            when (checkedId) {

                R.id.rb_by_date -> VionUtils.storeSort(context, CONTRACT.SORT_BY_DATE)
                R.id.rb_by_name -> VionUtils.storeSort(context, CONTRACT.SORT_BY_NAME)
                R.id.rb_by_size -> VionUtils.storeSort(context, CONTRACT.SORT_BY_SIZE)
                R.id.rb_by_length -> VionUtils.storeSort(context, CONTRACT.SORT_BY_LENGTH)

                R.id.rb_by_ascending -> VionUtils.storeSortStyle(context, CONTRACT.SORT_STYLE_ASCENDING)
                R.id.rb_by_descending -> VionUtils.storeSortStyle(context, CONTRACT.SORT_STYLE_DESCENDING)

            }
        }

        if (rGroupSort != null) rGroupSort!!.setOnCheckedChangeListener(listener)
        if (rGroupSortStyle != null) rGroupSortStyle!!.setOnCheckedChangeListener(listener)

        // Choices are already saved when they are checked. This button only sends the re-sort
        // broadcast and then dismisses.
        if (btnRefreshLists != null) btnRefreshLists!!.setOnClickListener {
            val intent = Intent()
            intent.action = CONTRACT.ACTION_RESORT
            context.sendBroadcast(intent)
            dismiss()
        }


    }


}
