/*
 * Deletes each listed file from storage and removes its database row, reporting progress to an
 * optional listener on the main thread. Files the plain file API cannot write are searched for
 * under each persisted tree permission by matching path segments. The first failure on that branch
 * ends the whole run. Otherwise a success callback and a list-refresh broadcast follow after the
 * loop.
 */
package com.brideto.app.core

import android.app.Activity
import android.content.Intent
import androidx.documentfile.provider.DocumentFile
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.interfaces.DeleteTaskListener
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteVideosNow(
    modelGenericFileList: List<ModelGenericFile>,
    activity: Activity, listener: DeleteTaskListener?
) {
    for ((i, modelGenericFile) in modelGenericFileList.withIndex()) {
        // A null path throws here and aborts the remaining files.
        val path: String = modelGenericFile.path!!
        val traditionalFile = File(path)
        val documentFile = DocumentFile.fromFile(traditionalFile)
        if (documentFile.canWrite()) {
            if (documentFile.delete()) {
                VionDatabase.getInstance(activity).getDAO().delete(modelGenericFile)
            } else {
                // A failed direct delete is reported but the loop continues: the database row is
                // kept and progress is still reported.
                withContext(Dispatchers.Main) {
                    listener?.onDeletionFailed(activity, "Deletion failed " + modelGenericFile.path)
                }
            }
        } else {
            // Not directly writable: try to delete through the persisted SAF tree permissions
            var flagRemovedSuccessful = false
            val uriPermissions = activity.contentResolver.persistedUriPermissions
            if (!uriPermissions.isEmpty()) {
                for (uriPerm in uriPermissions) {
                    VionUtils.log("Deletion... PERSISTED PERMISSION = $uriPerm")
                    val uri = uriPerm.uri
                    var currentDocumentFileLowest: DocumentFile? =
                        DocumentFile.fromTreeUri(activity, uri)
                    VionUtils.log("onClick: PERMISSION  document file now null == ${currentDocumentFileLowest == null}")
                    val copyOfPath = traditionalFile.path
                    // For example, "/storage/X/Movies/a.mp4" splits into "", "storage", "X",
                    // "Movies", "a.mp4". Segments with no matching child are logged and skipped.
                    val parts = copyOfPath.split(File.separator)
                    for (part in parts) {
                        VionUtils.log("inForEachOfParts $part")
                    }
                    // Walk down the tree one path segment at a time
                    for (partsIndex in parts.indices) {
                        if (currentDocumentFileLowest == null) break
                        val currentFile = currentDocumentFileLowest.findFile(parts[partsIndex])
                        if (currentFile != null) {
                            // Only a child whose name equals the target file's name is deleted,
                            // and the flag holds the result of the latest such attempt.
                            if (traditionalFile.name == currentFile.name) {
                                flagRemovedSuccessful = currentFile.delete()
                                VionUtils.log("Names of both docuemntfile and traditional equals.... deleted? $flagRemovedSuccessful")
                            } else {
                                VionUtils.log("Names were not equal TraditionalFileName= ${traditionalFile.name}   currentFileName=${currentFile.name}")
                            }
                            // The cursor moves down only when a matching child exists.
                            currentDocumentFileLowest = currentFile
                        }else {
                            VionUtils.log("no file found for ${parts[partsIndex]}")

                        }
                    }
                }

            }
            if (!flagRemovedSuccessful) {
                withContext(Dispatchers.Main) {
                    listener?.onDeletionFailed(
                        activity,
                        "Deletion failed\n" + modelGenericFile.path
                    )
                    activity.sendBroadcast(Intent(CONTRACT.ACTION_REFRESH_LIST))
                }
                VionUtils.askTheUserToGrantPermissions(activity)
                // Stops the remaining files without reporting success; the broadcast above still
                // refreshes the lists for the files deleted before this one.
                return
            }
            // The row is removed only after the tree deletion succeeded.
            VionDatabase.getInstance(activity).getDAO().delete(modelGenericFile)
        }
        withContext(Dispatchers.Main) {
            // Counts are one-based, so the second of five files reports 2 and 5.
            listener?.onDeletionProcess(activity, i + 1, modelGenericFileList.size)
        }
    }
    // Reached whenever the loop finishes without returning, even if some direct deletions failed.
    withContext(Dispatchers.Main) {
        listener?.onDeletionSuccess(activity, "Operation successfull")
        activity.sendBroadcast(Intent(CONTRACT.ACTION_REFRESH_LIST))
    }
}
