/*
 * Drives a selection toolbar for a list of video files. The adapter reports picks through addItem
 * and removeItem, which keep one entry per id and refresh the count label. The delete, share and
 * playlist buttons act on that shared list. The cancel and options buttons only ask the adapter to
 * change its selection. startSelectMode and endSelectMode show and hide the toolbar view, and
 * ending also empties the list.
 */
package com.brideto.app.multiSelect

import android.app.Activity
import android.content.Context
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.brideto.app.R
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.interfaces.BaseSelectConnectorVideo
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.interfaces.DeleteTaskListener
import com.brideto.app.interfaces.TaskListener
import com.brideto.app.tabVideo.adapters.VideosAdapter
import com.brideto.app.tabVideo.dialogs.MultiSelectPlaylistsDialogVideo
import com.brideto.app.tabVideo.dialogs.MultiSelectPlaylistListener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The adapter and selectView are optional; with a null selectView every button field and the count
 * label stay null, so no click handler is attached.
 */
class SelectConnector(
    var activity: Context,
    var videosAdapter: VideosAdapter?,
    var selectView: View?
) :BaseSelectConnectorVideo , MultiSelectPlaylistListener{
    /**
     * Current selection with at most one entry per id; 5 is only the initial capacity.
     */
    val list:ArrayList<ModelGenericFile> = ArrayList(5)
    init {
        videosAdapter?.setSelectListener(this)
    }
    var tvCount :TextView ? = null
    private val btnCancel:View? = selectView?.findViewById(R.id.btn_cancel)
    private val btnOptions:View? = selectView?.findViewById(R.id.btn_options)
    private val btnAddPlaylist : View? = selectView?.findViewById(R.id.btn_add_to_playlist)
    private val btnDelete : View? = selectView?.findViewById(R.id.btn_delete)
    private val btnShare:View? = selectView?.findViewById(R.id.btn_share)
    /**
     * Kotlin runs property initialisers and init blocks in declaration order, so the button fields
     * above are already set here; placed before them, every button would still be null.
     */
    init {
         tvCount = selectView?.findViewById(R.id.tv_count)
         btnCancel?.setOnClickListener(object : View.OnClickListener{
             override fun onClick(view: View?) {
                 // Clears the selection in the adapter only; the list here changes only if the
                 // adapter calls back.
                 videosAdapter?.deSelectAll()

             }
         })
        btnOptions?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                val pop = PopupMenu(activity, view)
                pop.inflate(R.menu.select_popup)
                pop.show()
                pop.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener{
                    override fun onMenuItemClick(item: MenuItem): Boolean {
                        // Menu items other than the three select entries fall through, but
                        // returning true still marks every click as handled.
                        when(item.itemId){
                            R.id.item_select_all -> videosAdapter?.selectAll()
                            R.id.item_select_above -> videosAdapter?.selectAbove()
                            R.id.item_select_below -> videosAdapter?.selectBelow()
                        }
                        return true
                    }

                })

            }
        })
        btnDelete?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // A copy goes to deleteVideos, so the clearing done by endSelectMode below cannot
                // change what it receives.
                val listTemp = mutableListOf<ModelGenericFile>()
                listTemp.addAll(list)
                // activity must really be an Activity here, or the cast throws; the callbacks
                // ignore their context argument and toast on activity.
                VionUtils.deleteVideos(activity as Activity?, listTemp, object : DeleteTaskListener {
                    override fun onDeletionSuccess(context: Context, message: String?) {
                        VionUtils.showToast(activity, "success")
                    }

                    override fun onDeletionProcess(context: Context, deleted: Int, total: Int) {
                        VionUtils.showToast(activity, "Deleted $deleted")
                    }

                    override fun onDeletionFailed(context: Context, err: String?) {
                        VionUtils.showToast(activity, "Operation failed")
                    }
                })
                // The selection is cleared and the toolbar hidden at once, without waiting for the
                // deletion result.
                videosAdapter?.deSelectAll()
                endSelectMode()
            }
        })
        btnAddPlaylist?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                try {
                    val multiSelectPlaylistsDialogVideo = MultiSelectPlaylistsDialogVideo(this@SelectConnector)
                    // Needs an AppCompatActivity; a failed cast or show is caught and only
                    // printed, so the tap then does nothing.
                    multiSelectPlaylistsDialogVideo.show((activity as AppCompatActivity).supportFragmentManager, "")
                }catch (th:Throwable){
                    th.printStackTrace()
                }
            }
        })
        btnShare?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // Shares the live list rather than a copy; activity must be an Activity.
                VionUtils.shareFiles(activity as Activity, list)
            }
        })
    }

    /**
     * Receives the playlist id from the playlist dialog, which was given this connector as its
     * listener; the first toast just echoes that id.
     */
    override fun addToPlaylist(playlistId: Int) {
        VionUtils.showToast(activity, playlistId.toString())
        // A copy, so changes to the selection while the insert runs do not reach it.
        val items = ArrayList(list)

        // The insert runs on the IO dispatcher in a new scope that is not tied to any screen
        // lifecycle.
        CoroutineScope(Dispatchers.IO).launch {

            VionDatabase.getInstance(activity).getDAO().insertVideosToPlaylist(playlistId,
                items, object : TaskListener {
                    override fun onSuccess() {
                        // The listener may be called off the main thread, so each toast is posted
                        // back to Main.
                        CoroutineScope(Dispatchers.Main).launch {
                            VionUtils.showToast(activity,"Operation successful")
                        }
                    }

                    override fun onFailure() {
                        CoroutineScope(Dispatchers.Main).launch {
                            VionUtils.showToast(activity,"Operation failed")
                        }
                    }
                })
        }
    }

    override fun addItem(modelGenericFile: ModelGenericFile) {
        // A linear scan by id: adding id 7 twice keeps a size of 1, yet the count is refreshed
        // both times.
        var found = false
        list.forEach {
            if(it.id == modelGenericFile.id){
                found = true
            }
        }
        if(!found) {
            list.add(modelGenericFile)
        }
        updateCount()
    }

    fun updateCount() {
        tvCount?.text = list.size.toString()
    }

    override fun removeItem(modelGenericFile: ModelGenericFile) {
        // Keeps the last matching position. If no entry matches, index stays -1 and nothing is
        // removed.
        var index :Int = -1
        var i = 0
        list.forEach {
            if(it.id == modelGenericFile.id)
                index = i
            i++
        }
        if(index != -1)
            list.removeAt(index)
        updateCount()

    }

    override fun removeAll() {
        list.clear()
        updateCount()
    }

    override fun startSelectMode() {
        selectView?.visibility  = View.VISIBLE
    }

    override fun endSelectMode() {
        // Clearing first leaves the count label at 0 for the next time the toolbar is shown.
        removeAll()
        selectView?.visibility = View.GONE
    }
}
