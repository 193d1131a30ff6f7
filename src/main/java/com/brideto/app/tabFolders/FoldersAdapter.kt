/*
 * Shows folder entries in a RecyclerView, each drawn by a VHVideoFolder row with the folder name
 * and its first letter. A tap opens FolderBrowserActivity for that folder, and the row's more
 * button opens a popup menu to rename, add to a playlist, share or delete, which hands off to
 * VionUtils helpers, a playlist dialog and the database DAO. Database work runs on Dispatchers.IO,
 * and user feedback is posted back on Dispatchers.Main. All callbacks and binding read the shared
 * list by position, and changeList replaces that list's contents after diffing old against new.
 */
package com.brideto.app.tabFolders

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.R
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.interfaces.ClickListener
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.interfaces.TaskListener
import com.brideto.app.interfaces.RenameTaskListener
import com.brideto.app.tabVideo.adapters.VideosDiffUtilCallback
import com.brideto.app.tabVideo.dialogs.MultiSelectPlaylistsDialogVideo
import com.brideto.app.tabVideo.dialogs.MultiSelectPlaylistListener
import com.brideto.app.tabVideo.viewholders.VHVideoFolder
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The menu actions cast context to Activity and AppCompatActivity, so the adapter must be built
 * with an AppCompatActivity context; type is not used here beyond being forwarded unchanged as the
 * browser's "type" extra.
 */
class FoldersAdapter(var context: Context,var type:String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * changeList clears and refills this same ArrayList rather than assigning a new one.
     */
    var list = ArrayList<ModelGenericFile>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // Every row uses the same view holder whatever the viewType, and the listener looks up
        // list at the position it receives when called, so it reads whatever entry occupies that
        // slot at that moment.
        return VHVideoFolder.getInstance(parent)
            .setOnClickListener(object : ClickListener {
                override fun onClick(position: Int, v: View) {
                    val folder = list[position]
                    // The browser screen gets the folder's name, path and this adapter's type; a
                    // null name or path is passed on as a null extra.
                    val intent = Intent(context, FolderBrowserActivity::class.java)
                    intent.putExtra("Folder_Name",folder.folderName)
                    intent.putExtra("Folder_Path",folder.folderPath)
                    intent.putExtra("type",type)
                    context.startActivity(intent)
                }


                override fun onLongClick(position: Int, v: View) {}
                override fun onMoreClick(position: Int, v: View) {
                    val popup = PopupMenu(context, v)
                    popup.inflate(R.menu.folder_popup)
                    popup.show()
                    // The listener is attached after show(), which still works because nothing
                    // fires until the user picks an item.
                    popup.setOnMenuItemClickListener { item ->
                        when (item.itemId) {
                            R.id.item_rename -> {
                                // Rename success and failure messages are both shown as toasts,
                                // using the context the helper passes back.
                                VionUtils.renameFolder(
                                    (context as Activity),
                                    list[position],
                                    object : RenameTaskListener {
                                        override fun onRenameSuccess(context: Context, message: String?) {
                                            VionUtils.showToast(context, message)
                                        }

                                        override fun onRenameFailed(context: Context, err: String?) {
                                            VionUtils.showToast(context, err)
                                        }

                                    })
                            }

                            R.id.item_add_to_playlist -> {
                                // The dialog reports the chosen playlist id, and the DAO is then
                                // asked on an IO coroutine to add the files under this folder's
                                // path to that playlist.
                                val playlistsFragment =
                                    MultiSelectPlaylistsDialogVideo(object : MultiSelectPlaylistListener {
                                        override fun addToPlaylist(playlistId: Int) {

                                            CoroutineScope(Dispatchers.IO).launch {
                                                VionDatabase.getInstance(context)
                                                    .getDAO()
                                                    .addAllToPlaylist(
                                                        playlistId,
                                                        list[position].folderPath!!,
                                                        object : TaskListener {
                                                            override fun onSuccess() {
                                                                // The result is reposted on Main so the toast is
                                                                // shown from the UI thread, whatever thread the DAO
                                                                // calls back on.
                                                                CoroutineScope(Dispatchers.Main).launch {

                                                                    VionUtils.showToast(
                                                                        context,
                                                                        "Operation successful"
                                                                    )
                                                                }
                                                            }

                                                            override fun onFailure() {
                                                                CoroutineScope(Dispatchers.Main).launch {

                                                                    VionUtils.showToast(
                                                                        context,
                                                                        "Operation failed"
                                                                    )
                                                                }
                                                            }

                                                        })
                                            }
                                        }
                                    })
                                // The dialog is shown with an empty tag, so it cannot be found
                                // later by tag.
                                playlistsFragment.show(
                                    (context as AppCompatActivity).supportFragmentManager,
                                    ""
                                );

                            }
                            R.id.item_share ->{

                                // The folder's files are queried on IO and shared on Main; a null
                                // query result becomes an empty list, so shareFiles always
                                // receives a list.
                                CoroutineScope(Dispatchers.IO).launch {
                                    val folderFiles = VionDatabase.getInstance(context)
                                        .getDAO()
                                        .getAllByFolderPath(
                                            list[position].folderPath!!
                                        )


                                    withContext(Dispatchers.Main) {


                                        VionUtils.shareFiles(context as Activity,folderFiles?: arrayListOf())
                                    }
                                }
                            }
                            // Deletion is handed to VionUtils with the folder path; as in the
                            // playlist and share actions, folderPath!! throws if the entry has no
                            // path.
                            R.id.item_delete -> VionUtils.deleteFolder((context as Activity),list[position].folderPath!!,null)

                        }
                        // Returning true marks every menu click as handled, including ids not
                        // matched above.
                        return@setOnMenuItemClickListener true
                    }

                }

            })
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val dir = list[position]
        // Drop database entries for folders that no longer exist on disk
        dir.folderPath?.let {
            val folder = File(it)
            // The existence check and the database delete run on IO during every bind, so a row
            // for a vanished folder is still drawn in this pass; the adapter's own list is not
            // changed here.
            CoroutineScope(Dispatchers.IO).launch {
            if (!folder.exists()) {
                    VionDatabase.getInstance(context).getDAO().deleteFolder(it)
                }
            }
        }
        if (holder is VHVideoFolder) {
            holder.tvName.text = dir.folderName
            // Any exception while setting the icon letter is swallowed, leaving the name text
            // already set.
            try {
                // The first character of the name becomes the icon letter; an empty or null name
                // leaves the icon empty.
                holder.tvIcon.text = dir.folderName?.take(1)

                holder.tvIcon.visibility = View.VISIBLE
            } catch (ignored: Exception) {

            }


        }

    }

    /**
     * The count always follows list, so it only matches the shown rows if list is changed through
     * changeList, which notifies the adapter.
     */
    override fun getItemCount(): Int {
        return list.size
    }

    fun changeList(newList: ArrayList<ModelGenericFile>) {
        // The diff runs on Main too, so two lists that arrive close together are diffed and applied
        // in turn; the list is replaced just before dispatchUpdatesTo, so the adapter's data
        // matches the notifications it sends.
        CoroutineScope(Dispatchers.Main).launch {
        val diffResult = DiffUtil.calculateDiff(
            VideosDiffUtilCallback(list, newList)
        )

            // newList's items are copied into the adapter's own list, so later adding or removing
            // items in newList does not alter what the adapter shows.
            list.clear()
            list.addAll(newList)
            diffResult.dispatchUpdatesTo(this@FoldersAdapter)
        }
    }
}
