/*
 * Renames a file through the Storage Access Framework. It renames the given document directly, and
 * if that document isn't writable it walks each persisted tree permission down to the file's path.
 * The outcome reaches the listener on the main thread. On success a ModelGenericFile gets its new
 * name and path saved to the database, and a list refresh broadcast is sent one second later.
 */
package com.brideto.app.core

import android.app.Activity
import android.content.Intent
import android.os.Handler
import androidx.documentfile.provider.DocumentFile
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.core.models.ModelMusic
import com.brideto.app.interfaces.RenameTaskListener
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun renameNow(
    activity: Activity,
    documentFile: DocumentFile,
    newName: String,
    toBeRenamed: Any,
    renameTaskListener: RenameTaskListener?
) {
    withContext(Dispatchers.Main) {
        VionUtils.showToast(activity, "Renaming in progress")
    }
    var renameDone = false
    var fromTreeUri = false
    var docFromPath: DocumentFile? = null
    // A writable document is renamed in place and the tree search is skipped.
    if (documentFile.canWrite()) {
        renameDone = documentFile.renameTo(newName)
    } else {
        // Only generic files and music models carry a path to search by; any other type ends the
        // call here, after the toast, with no listener callback.
        val file: File = if (toBeRenamed is ModelGenericFile) {
            File(toBeRenamed.path!!)
        } else if (toBeRenamed is ModelMusic) {
            File(toBeRenamed.path!!)
        } else {
            return
        }
        val selectedUri = DocumentFile.fromFile(file)
        val resolver = activity.contentResolver
        val list = resolver.persistedUriPermissions
        if (list.isNotEmpty()) {
            // we had granted permission
            // so handle it
            for (permission in list) {
                // Once renamed, later trees must not move docFromPath off the renamed file.
                if (renameDone) break
                // Each tree restarts the walk from its own root.
                docFromPath = DocumentFile.fromTreeUri(
                    activity,
                    permission.uri
                )
                // Segments are matched one by one as child names. A segment absent from the
                // current folder is skipped and the next one is tried from the same folder, so
                // leading segments above the tree's root are passed over.
                val paths = file.path.split(File.separator)
                // walk down the tree one path segment at a time
                for (path in paths) {
                    // A null current document ends this tree's walk.
                    val parent = docFromPath ?: break
                    val found = parent.findFile(path)
                    if (found != null) {
                        // The rename happens on a match whose name equals the file's name, e.g.
                        // segment a.mp3 of /x/a.mp3.
                        if (file.name == found.name) {
                            renameDone = found.renameTo(newName)
                        }
                        docFromPath = found
                    } else {
                        // segment missing, stay at the current folder
                        VionUtils.log("no file found for $path")
                    }
                }
            }
        } else {
            // we dont have any permissions so lets ask for permissions
            VionUtils.askTheUserToGrantPermissions(activity)
        }
        // Set whenever the tree path ran, even with no permissions, so the name below is taken
        // from docFromPath when it exists.
        fromTreeUri = true
    }
    if (renameDone) {
        withContext(Dispatchers.Main) {
            renameTaskListener?.onRenameSuccess(activity,"Operation successful")
        }
    } else {
        // On failure nothing is saved and no refresh is sent.
        withContext(Dispatchers.Main) {
            renameTaskListener?.onRenameFailed(activity,"Operation failed")
        }
        return
    }
    if (toBeRenamed is ModelGenericFile) {
        // After a tree walk, the name comes from the last document the walk reached.
        val fn = if (fromTreeUri && docFromPath != null) docFromPath.name else documentFile.name
        toBeRenamed.name = fn

        // Path is rebuilt from folderPath, e.g. folderPath /music and name b.mp3 give
        // /music/b.mp3.
        toBeRenamed.path = "${toBeRenamed.folderPath}${File.separator}${fn}"

        val db = VionDatabase.getInstance(activity)
        db.DAO.update(toBeRenamed)
    }
    withContext(Dispatchers.Main) {
        // Handler() binds to the looper of the current thread, which is main here; the broadcast
        // fires 1000 ms later.
        Handler().postDelayed({
            val newIntent = Intent(CONTRACT.ACTION_REFRESH_LIST)
            activity.sendBroadcast(newIntent)
        }, 1000)
    }
}
