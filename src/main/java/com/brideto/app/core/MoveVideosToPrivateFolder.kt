/*
 * Moves each listed video out of its shared location into a folder under the app's external files
 * directory, then removes its database record and broadcasts a list refresh. For each item, run
 * first tries a plain File rename to the name without its extension, copies the renamed file into
 * the private folder and deletes it. When that rename fails and the file isn't writable, it walks
 * the document trees the user has persisted and does the same through DocumentFile. Any failure
 * clears one shared success flag, and the listener hears only of full success, on the main thread.
 */
package com.brideto.app.core

import android.app.Activity
import android.content.Intent
import androidx.documentfile.provider.DocumentFile
import com.brideto.app.core.database.TransactionListener
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.interfaces.TaskListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.io.FileUtils
import java.io.File

/**
 * The Activity serves as Context and also launches the tree picker, so picker results come back to
 * it under request code 555.
 */
internal class MoveVideosToPrivateFolder(
    private val list: ArrayList<ModelGenericFile>, private val context: Activity, private val myListener: TaskListener?
) {

    /**
     * Copying runs on the caller's dispatcher; only the final callback moves to Dispatchers.Main,
     * and no callback fires at all when an item fails.
     */
    suspend fun run() {
        // Shared by all items: one failure anywhere suppresses onSuccess, even if later videos
        // move fine.
        var success = true
        // For "/sd/DCIM/clip.mp4" the slice gives "/clip", keeping the leading separator and
        // dropping ".mp4"; File(parent, name) below still yields "/sd/DCIM/clip". A path with no
        // dot after its last separator makes substring throw outside any catch, ending run.
        list.forEach { modelGenericFile ->
            // 1.  first set new media name without extension
            val selectedMediaName: String = modelGenericFile.path!!.substring(
                modelGenericFile.path!!.lastIndexOf(File.separator), modelGenericFile.path!!.lastIndexOf("."))

            val realPath = File(modelGenericFile.path!!)
            val completeName: String = realPath.name.substring(
                realPath.name.lastIndexOf("."), realPath.name.length)

            // 2. create Document file from real path
            var documentFile = DocumentFile.fromFile(realPath)

            // 3. create a new file from real path by appending selectedMediaName at last
            val oldFileWithFullName = File(realPath.absolutePath.substring(0,
                realPath.absolutePath.lastIndexOf(File.separator)), selectedMediaName)

            // 4. rename the file by the name as mentioned in step 1 so that it can be moved to app private directory and then deleted
            if (realPath.renameTo(oldFileWithFullName)) {
                // The private copy keeps the name without extension.
                val newFileToBeCopied = File(context.getExternalFilesDir(CONTRACT.PRIVATE_FOLDER_VIDS), selectedMediaName)
                try {
                    // If copyFile throws, the catch clears success and the renamed file stays
                    // where it is.
                    FileUtils.copyFile(oldFileWithFullName, newFileToBeCopied)
                    // A failed delete keeps the record and leaves success unchanged.
                    if (oldFileWithFullName.delete()) {
                        // The rename already took the file off its original path; nothing may be
                        // left there.
                        documentFile = DocumentFile.fromFile(realPath)
                        // The database entry is removed only when nothing is left at the original
                        // path; the refresh broadcast comes from its listener alone.
                        if (!documentFile.exists()) {
                            VionUtils.log("VionUtils move to private video")
                            VionDatabase.getInstance(context).getDAO()
                                .delete(modelGenericFile,object :
                                    TransactionListener {
                                    override fun onSuccess() {
                                        context.sendBroadcast(Intent(CONTRACT.ACTION_REFRESH_LIST))
                                    }
                                })
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    success = false
                }
            } else if (!documentFile.canWrite()) {
                // Reached when the rename failed and the plain File isn't writable, so access goes
                // through persisted document trees.
                val persistedUriPermissions = context.contentResolver.persistedUriPermissions
                if (persistedUriPermissions.isNotEmpty()) {
                    // walk each granted SD card tree along the file's path segments
                    persistedUriPermissions.forEach { permission ->
                        var docuFile = DocumentFile.fromTreeUri(
                            context, permission.uri!!
                        )
                        // "/storage/sd/DCIM/clip.mp4" splits into "", "storage", "sd", "DCIM",
                        // "clip.mp4". Segments missing from the current node are skipped without
                        // descending, so the walk passes over the mount prefix above the tree
                        // root.
                        val parts = realPath.path.split("/").toTypedArray()
                        for (i in parts.indices) {
                            if (docuFile == null) break
                            val nextDocument = docuFile.findFile(parts[i])
                            // continue also skips the docuFile update below, so the same node is
                            // searched with the next segment.
                            if (nextDocument == null) continue else if (nextDocument.name == realPath.name) {
                                if (nextDocument.renameTo(selectedMediaName)) {
                                    val newFileToBeCopied = File(context.getExternalFilesDir(CONTRACT.PRIVATE_FOLDER_VIDS), selectedMediaName)
                                    // The copy reads the path VionUtils.getPath resolves for the
                                    // renamed document, not realPath.
                                    val sourceFile = File(VionUtils.getPath(context, nextDocument.uri))
                                    try {
                                        FileUtils.copyFile(sourceFile, newFileToBeCopied)
                                        if (nextDocument.delete()) {
                                            VionUtils.log("VionUtils move to private video")
                                            VionDatabase.getInstance(context).getDAO()
                                                .delete(modelGenericFile, object :
                                                    TransactionListener {
                                                    override fun onSuccess() {
                                                        context.sendBroadcast(Intent(CONTRACT.ACTION_REFRESH_LIST))
                                                    }
                                                })
                                        }
                                    } catch (e: Exception) {
                                        VionUtils.showToast(context, e.message)
                                        e.printStackTrace()
                                        success = false
                                    }
                                } else {
                                    // The rename was refused in this tree, so the picker is shown
                                    // again, success is cleared, and the walk still goes on
                                    // through the remaining segments and trees.
                                    context.startActivityForResult(
                                        Intent(Intent.ACTION_OPEN_DOCUMENT_TREE),
                                        555
                                    )
                                    VionUtils.showToast(
                                        context,
                                        "please grant write permissions to your SD CARD"
                                    )
                                    success = false
                                }
                            }
                            docuFile = nextDocument
                        }
                    }
                } else {
                    // No tree has been granted yet.
                    context.startActivityForResult(
                        Intent(Intent.ACTION_OPEN_DOCUMENT_TREE),
                        555
                    )
                    VionUtils.showToast(
                        context,
                        "Please choose the ROOT of your SD CARD and click allow access"
                    )
                    success = false
                    // return@forEach ends only this item; later videos are still processed and may
                    // open the picker again.
                    return@forEach
                }
            } else success = false
        }
        // With an empty list success stays true, so onSuccess still fires.
        if(success) withContext(Dispatchers.Main){
            myListener?.onSuccess()
        }
    }
}
