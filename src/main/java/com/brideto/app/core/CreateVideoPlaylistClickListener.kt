/*
 * Handles a dialog button press by reading the typed name. When that name isn't empty, it inserts
 * a new playlist with it through the database DAO on a background IO coroutine.
 */
package com.brideto.app.core

import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.widget.EditText
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelPlaylist
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CreateVideoPlaylistClickListener(
    private val context: Context?,
    private val editName: EditText
) :
    DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Without a context the database can't be opened, so the press does nothing.
        if (context == null) return
        VionUtils.log("dialog button clicked")
        //action for create new playlist
        if (!TextUtils.isEmpty(editName.text.toString())) {
            val playlist = ModelPlaylist(
                0,
                editName.text.toString()
            )
            // The insert runs in a new IO scope, so onClick returns before the row is written.
            CoroutineScope(Dispatchers.IO).launch {
                val db = VionDatabase.getInstance(context)
                db.DAO.createPlaylist(playlist)
            }
        }
    }
}
