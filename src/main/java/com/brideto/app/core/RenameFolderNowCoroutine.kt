/*
 * Renames a folder, either directly through its DocumentFile or, when that file is not writable,
 * by walking each persisted tree grant down the folder's path and renaming the matching folder
 * there. A toast announces the start, and the optional listener hears failure or success on the
 * main thread. After a successful rename, the stored path and name are rewritten in the database.
 * When that write commits, a list refresh broadcast is sent after a short delay.
 */
package com.brideto.app.core

import android.app.Activity
import android.content.Intent
import android.content.UriPermission
import android.os.Handler
import androidx.documentfile.provider.DocumentFile
import com.brideto.app.core.database.TransactionListener
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.interfaces.RenameTaskListener
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun renameFolderNowCoroutine(
    activity: Activity,
    documentFile: DocumentFile,
    newName: String,
    toBeRenamed: ModelGenericFile,
    renameTaskListener: RenameTaskListener?
) {
    withContext(Dispatchers.Main) {
        VionUtils.showToast(activity,"Renaming in progress")
    }
    var operationSuccessful = false
    var usingSaf = false
    var parentFile: DocumentFile? = null // folder reached while walking down from a granted tree
    // A writable DocumentFile is renamed in place; otherwise the rename goes through the granted
    // trees, and usingSaf records which way was taken for choosing the new name later.
    if (documentFile.canWrite()) {
        usingSaf = false
        operationSuccessful = documentFile.renameTo(newName)
    } else {
        usingSaf = true
        val file = File(toBeRenamed.folderPath!!) //old file
        val newFile = DocumentFile.fromFile(file)
        val contentResolver = activity.contentResolver
        val persistedUris: List<UriPermission> = contentResolver.getPersistedUriPermissions()
        if (persistedUris.isNotEmpty()) {
            for (uriPermission in persistedUris) {
                // Once renamed, later trees must not move parentFile off the renamed folder.
                if (operationSuccessful) break
                parentFile = DocumentFile.fromTreeUri(activity, uriPermission.uri)
                val folderList =
                    file.path.split(File.separator).toTypedArray()
                for (folderName in folderList) {
                    if (parentFile == null) {
                        break
                    }
                    val foundFile: DocumentFile? = parentFile.findFile(folderName)
                    if (foundFile != null) {
                        // Only the segment equal to the folder's own last name is renamed, and
                        // parentFile then moves onto the renamed folder.
                        if (file.name == foundFile.name) {
                            operationSuccessful = foundFile.renameTo(newName)
                        }
                        parentFile = foundFile
                    } else {
                        VionUtils.log("no file found for $folderName")
                    }
                }
            }
        } else {
            // With no grants, operationSuccessful stays false, so the failure branch below runs.
            VionUtils.askTheUserToGrantPermissions(activity)
        }
    }
    if (!operationSuccessful) {
        withContext(Dispatchers.Main) {
            renameTaskListener?.onRenameFailed(activity, "Operation failed")
        }
        return
    }
    withContext(Dispatchers.Main) {
        renameTaskListener?.onRenameSuccess(activity, "Operation successful")
    }

    //second, update the database
    val oldPath = toBeRenamed.folderPath
    // In the tree walk, parentFile ends on the last folder found, which is the renamed one when
    // the folder's name is the path's final segment.
    val newFolderName = if (usingSaf && parentFile != null) {
        parentFile.name
    } else {
        documentFile.name
    }

    try {
        // oldPath "/a/b/Old" with newFolderName "New" gives newPath "/a/b/New".
        val newPath = File(oldPath!!).parent!! + File.separator + newFolderName
        VionUtils.log("FOLDER_RENAME\n oldPath=$oldPath newFolderName=$newFolderName newPath=$newPath")
        val dao = VionDatabase.getInstance(activity).getDAO()
        dao.updateFolderPathAndName(oldPath, newPath, newFolderName!!, object : TransactionListener {
            override fun onSuccess() {
                CoroutineScope(Dispatchers.Main).launch {
                    // The Handler is created inside a Main-dispatcher coroutine, so the broadcast
                    // runs on the main thread 500 ms later.
                    Handler().postDelayed(
                        {
                            val intent = Intent(CONTRACT.ACTION_REFRESH_LIST)
                            activity.sendBroadcast(intent)
                        }, 500)
                }
            }
        })
    } catch (e: Throwable) {
    }
}
