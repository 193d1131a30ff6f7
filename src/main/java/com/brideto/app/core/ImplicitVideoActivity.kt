/*
 * Handles a video opened from outside the app. It turns the intent's content Uri into a file path,
 * then on an IO coroutine records that file in the database and marks it playing. Finally it opens
 * the player on the main thread and closes itself.
 */
package com.brideto.app.core

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class ImplicitVideoActivity : AppCompatActivity() {
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent: Intent = getIntent()
        val contentUri: Uri? = intent.getData()
        // With no data Uri there is nothing to play, so the activity finishes and shows a toast.
        if (contentUri == null) {
            finish()
            VionUtils.showToast(this@ImplicitVideoActivity, "Loading failed...")
            return
        }
        VionUtils.log("recieved content uri = " + contentUri.toString())
        // A null path shows a toast and stops before any database work.
        val path = VionUtils.getPath(this@ImplicitVideoActivity, contentUri)
            ?: return VionUtils.showToast(this@ImplicitVideoActivity, "empty uri passed")
        VionUtils.log("convertedTo= $path")
        // As a row tap does: the file's row (added if the library has none) is marked playing, then
        // the player opens on it.
        CoroutineScope(Dispatchers.IO).launch {
            val dao = VionDatabase.getInstance(this@ImplicitVideoActivity).DAO
            val file = File(path)
            // The row is built from the File: its name, parent path, parent folder name, the path,
            // its length (0 if the file can't be read) and its last-modified time twice.
            dao.insert(ModelGenericFile(0, "video", file.name, file.parent, file.parentFile?.name, path, file.length(), 0L,
                file.lastModified(), file.lastModified(), null, null, albumArt = null))
            // Reads the row back by path, so setPlaying gets the stored entry rather than the
            // object just built with id 0. If no row is found, nothing is marked, but the player
            // still opens.
            dao.getGenericFileByPath(path)?.let { dao.setPlaying(it) }
            // Starting the player and finishing the activity must run on the main thread, so the
            // coroutine switches back after the database calls.
            withContext(Dispatchers.Main) {
                LaunchUtils.launchPlayer(this@ImplicitVideoActivity)
                finish()
            }
        }
    }
}
