/*
 * Shared button handler for the folder rename dialog that only dismisses the dialog.
 */
package com.brideto.app.core

import android.content.DialogInterface

internal object VionUtilsRenameFolderDismissListener : DialogInterface.OnClickListener {
    override fun onClick(
        di: DialogInterface,
        i: Int
    ) {
        di.dismiss()
    }
}
