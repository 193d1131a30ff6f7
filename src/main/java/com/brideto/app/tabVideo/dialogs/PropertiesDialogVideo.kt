/*
 * Shows a dialog with no title bar that lists a video file's properties as label and value rows in
 * a RecyclerView. onCreate sets the layout, sizes the window to ten elevenths of the display width
 * and attaches the adapter. setItem builds the rows and passes them to that same adapter. Because
 * the adapter is created when the dialog is constructed, setItem does not depend on onCreate
 * having run.
 */
package com.brideto.app.tabVideo.dialogs

import android.app.Activity
import android.app.Dialog
import android.graphics.Point
import android.os.Bundle
import android.view.Window
import android.view.WindowManager

import androidx.recyclerview.widget.RecyclerView

import com.brideto.app.R
import com.brideto.app.core.PropertiesAdapter
import com.brideto.app.core.VionUtils
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.core.models.ModelProperties

import java.util.ArrayList

class PropertiesDialogVideo(context: Activity, var windowManager: WindowManager?) :
    Dialog(context) {
    var adapter: PropertiesAdapter? = PropertiesAdapter()
    var recyclerView: RecyclerView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_properties)
        val point = Point()
        windowManager?.defaultDisplay?.getSize(point)
        try {
            // Integer arithmetic: a 1080 px wide display gives 10800 / 11 = 981 px. Any exception
            // from setLayout is swallowed, so the window keeps its default size.
            window?.setLayout((point.x * 10) / 11, WindowManager.LayoutParams.WRAP_CONTENT)
        } catch (e: Exception) {

        }
        recyclerView = findViewById<RecyclerView>(R.id.recycler_view_properties)
        recyclerView?.adapter = adapter

    }

    fun setItem(modelGenericFile: ModelGenericFile?) {
        val list = ArrayList<ModelProperties?>()

        list.add(
            ModelProperties(
                "Name",
                modelGenericFile?.name,
            )
        )
        list.add(
            ModelProperties(
                "Folder name",
                modelGenericFile?.folderName
            )
        )
        list.add(
            ModelProperties(
                "Full location",
                modelGenericFile?.path
            )
        )
        list.add(
            ModelProperties(
                "Size",
                modelGenericFile?.size?.let { VionUtils.convertToStringRepresentation(it) }
            )
        )

        // Null entries split the rows into groups (file, media, date); how they are drawn is up to
        // PropertiesAdapter.
        list.add(null)
        list.add(
            ModelProperties(
                "Duration",
                modelGenericFile?.duration?.let { VionUtils.formatMillis(it) }
            )
        )
        list.add(
            ModelProperties(
                "Resolution",
                modelGenericFile?.height.toString() + " X " + modelGenericFile?.width
            )
        )
        list.add(null)
        list.add(
            ModelProperties(
                "Modified",
                modelGenericFile?.dateModified?.let {
                    // Formats the modified value as day-month-year with the given pattern.
                    VionUtils.getDate(it, "dd-MM-yyyy")
                }
            )
        )
        setTitle(modelGenericFile?.name)
        adapter?.setList(list)
    }


    /**
     * Null and false both map to "No".
     */
    private fun getYesNo(b: Boolean?): String {
        return if (b == true) {
            "Yes"
        } else {
            "No"
        }
    }

}
