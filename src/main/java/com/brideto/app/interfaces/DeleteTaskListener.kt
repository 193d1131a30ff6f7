/*
 * Callbacks for a deletion task: final success, progress as deleted out of total, and failure.
 */
package com.brideto.app.interfaces

import android.content.Context

interface DeleteTaskListener {
    fun onDeletionSuccess(context: Context, message: String?)
    fun onDeletionProcess(context: Context, deleted: Int, total: Int)
    fun onDeletionFailed(context: Context, err: String?)
}
