/*
 * Writes queue changes through the Room DAO on a new IO coroutine and reports completion to an
 * optional TaskListener on the main thread. Each call gets the shared database through
 * VionDatabase.getInstance, so callers need not open it first. Both methods return at once, and
 * the scope is not kept, so callers cannot cancel or wait for the work.
 */
package com.brideto.app.core.database

import android.content.Context
import com.brideto.app.core.VionUtils
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.interfaces.TaskListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QueueUpdater {

    companion object {
        /**
         * Stores the given list as the queue and reports the result on the main thread
         */
        fun insertQueue(context: Context, list: List<ModelGenericFile>, myListener: TaskListener? = null) {
            VionUtils.log("insertVideoQueue in Updater.... will clean the old queue and insert the new list size ${list.size}")
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val dao = VionDatabase.getInstance(context).getDAO()
                    dao.addQueue(list)
                    // The callback switches to Main so a listener can touch UI, and a null
                    // listener just skips it.
                    withContext(Dispatchers.Main) { myListener?.onSuccess() }
                } catch (e: Exception) {
                    // Any exception from opening the database or from addQueue ends up here as a
                    // bare onFailure, with the exception not passed on.
                    withContext(Dispatchers.Main) { myListener?.onFailure() }
                }
            }
        }


        /**
         * Marks the given item as playing; failures are not reported
         */
        fun setIsPlaying(context: Context, item: ModelGenericFile, myListener: TaskListener? = null) {
            // This follows the same pattern as insertQueue, but a failure gives no callback, so
            // the listener hears nothing at all.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val dao = VionDatabase.getInstance(context).getDAO()
                    dao.setPlaying(item)
                    withContext(Dispatchers.Main) {
                        myListener?.onSuccess()
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

}
