/*
 * Reports whether a rename succeeded or failed, each with an optional message.
 */
package com.brideto.app.interfaces

import android.content.Context

interface RenameTaskListener {
    fun onRenameSuccess(context: Context, message : String?)
    fun onRenameFailed(context: Context, err : String?)

}
