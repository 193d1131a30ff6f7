package com.brideto.app.core

import android.app.Activity
import android.content.Intent
import androidx.documentfile.provider.DocumentFile
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.interfaces.DeleteTaskListener
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * this contains code for actual folder deletion
 * of the folder in the file system
 */
suspend fun deleteFolderNow(
    folderPath: String,
    activity: Activity,
    listener: DeleteTaskListener?
){

    // This stays false unless a delete returns true, and it alone decides whether the success
    // callback and toast run.
    var ifDeleteSuccessful = false

    val traditionalFile = File(folderPath)
    val documentFile = DocumentFile.fromFile(traditionalFile)
    // Direct file access is tried first, and the database row is removed only when the delete
    // succeeds.
    if (documentFile.canWrite()) {

        //this means that we have permission so
        //deleting will be easy
        if (documentFile.delete()) {
            ifDeleteSuccessful = true
            val database = VionDatabase.getInstance(activity)
            database.getDAO().deleteFolder(folderPath)
        }
    } else {
        //we dont have permission to delete on our own so we check if the app
        // has some uri permissions persisted with it and if so then we
        // use those persisted uris to traverse the path as document files
        val contentResolver = activity.contentResolver
        val persistedUriPermissions = contentResolver.persistedUriPermissions
        // With no persisted tree grants the path cannot be reached, so the user is asked to grant
        // access instead.
        if (persistedUriPermissions.isNotEmpty()) {
            // Every grant is walked in turn, so a match under more than one grant can trigger more
            // than one delete.
            for (permission in persistedUriPermissions) {
                //searching for which persisted permission is matching with our path
                VionUtils.log("Deletion... PERSISTED PERMISSION = $permission")
                val uriOfPermission = permission.uri
                var lastFile: DocumentFile? = DocumentFile.fromTreeUri(activity, uriOfPermission)

                VionUtils.log("onClick: PERMISSION  document file now null == " + (lastFile == null))

                //now seperating path
                val nameParts =
                    traditionalFile.path.split(File.separator).toTypedArray()
                for (part in nameParts) {
                    VionUtils.log("inForEachOfParts $part")
                }

                //looping through those names to move down the file tree of up to [size] of parts
                //and deleting the file whose name matches the folder name
                var i = 0
                // A part with no matching child is skipped without descending, and a delete
                // happens at any depth where a child's name equals the folder's last segment. For
                // example, "/storage/emulated/0/Movies" splits into "", "storage", "emulated", "0"
                // and "Movies".
                while (i < nameParts.size && lastFile != null) {
                    val nextFile = lastFile.findFile(nameParts[i])
                    if (nextFile != null) {
                        if (traditionalFile.name == nextFile.name) {
                            //this is the file we were searching for so we just delete it
                            val del = nextFile.delete()
                            VionUtils.log("Names of both docuemntfile and traditional equals.... deleted? $del")
                            if (del) {
                                ifDeleteSuccessful = true

                                val database: VionDatabase =
                                    VionDatabase.getInstance(activity)
                                database.getDAO().deleteFolder(folderPath)
                            }
                        } else {
                            //names were not equal so this wasnt required file
                            VionUtils.log("Names were not equal TraditionalFileName= " + traditionalFile.name + "   currentFileName=" + nextFile.name)
                        }

                        //file was found so path is followed further down from it
                        lastFile = nextFile
                    } else {
                        VionUtils.log("no file found for " + nameParts[i])
                    }
                    i++
                }
            }
        } else {
            VionUtils.askTheUserToGrantPermissions(activity)
        }
    }


    //post back on main dispatcher
    withContext(Dispatchers.Main) {
        // The callback and toast need the main thread, so they run only after switching to
        // Dispatchers.Main.
        if (ifDeleteSuccessful) {
            listener?.onDeletionSuccess(
                activity,
                "Operation successful"
            )
            VionUtils.showToast(
                activity,
                "Deletion successful"
            )
        }

        // This broadcast is sent whether or not anything was deleted.
        activity.sendBroadcast(Intent(CONTRACT.ACTION_REFRESH_LIST))
    }

}
