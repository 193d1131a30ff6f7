/*
 * Handles the confirm button of a folder rename dialog. The trimmed text is passed, with no
 * extension added, as the new folder name to VionUtils.renameFolderNow along with the folder
 * model, its DocumentFile and the optional listener.
 */
package com.brideto.app.core

import android.app.Activity
import android.content.DialogInterface
import android.text.TextUtils
import android.widget.EditText
import androidx.documentfile.provider.DocumentFile
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.interfaces.RenameTaskListener

internal class VionUtilsRenameFolderClickListener(
    private val editName: EditText,
    private val activity: Activity,
    private val documentFile: DocumentFile?,
    private val file: ModelGenericFile,
    private val renameTaskListener: RenameTaskListener?
) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        // The text is trimmed both for this check and for the call, so " New " is passed as "New".
        if (!TextUtils.isEmpty(editName.text.toString().trim())) {
            VionUtils.renameFolderNow(
                activity,
                file,
                documentFile,
                editName.text.toString().trim(),
                renameTaskListener
            )
        } else {
            // Empty or blank input only marks the field, and renameFolderNow is not called.
            editName.error = "Enter a name"
        }
    }
}
