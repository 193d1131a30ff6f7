/*
 * Handles the confirm button of a folder-deletion dialog by passing the folder path and optional
 * listener to VionUtils.deleteFolderNow.
 */
package com.brideto.app.core

import android.app.Activity
import android.content.DialogInterface
import android.text.SpannableString
import com.brideto.app.interfaces.DeleteTaskListener

/**
 * [DeleteTaskListener] interface for calling back when
 * deletion was success or not
 */
class FolderDeleteConfirmListener(
    private val activity: Activity,
    private val span: SpannableString,
    private val folderPath: String,
    private val listener: DeleteTaskListener?
) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        // This goes through VionUtils instead of the top-level suspend deleteFolderNow because
        // onClick is not a suspend function.
        VionUtils.deleteFolderNow(activity, folderPath, listener)
        di.dismiss()
    }

}
