/*
 * Handles the confirm button of a playlist-deletion dialog by deleting the given playlist through
 * the database DAO on a background coroutine, then showing a toast.
 */
package com.brideto.app.core

import android.app.Activity
import android.content.DialogInterface
import com.brideto.app.R
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelPlaylist
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeletePlaylistConfirmListener(
   private val activity: Activity,
   private val message: String,
   private val playlist: ModelPlaylist
) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {

      // Runs in a new IO-dispatcher scope, so the database delete happens off the main thread.
      CoroutineScope(Dispatchers.IO).launch {

          val database =
              VionDatabase.getInstance(
                  activity
              )
          database.getDAO().deletePlaylist(playlist)

          VionUtils.showToast(activity, R.string.playlist_deleted)
      }
    }
}
