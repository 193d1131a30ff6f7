/*
 * Handles the confirm button of a rename dialog. The typed name is trimmed, the fixed extension is
 * appended, and the result goes to VionUtils.renameNow together with the target, its DocumentFile
 * and the optional listener.
 */
package com.brideto.app.core

import android.app.Activity
import android.content.DialogInterface
import android.text.TextUtils
import android.widget.EditText
import androidx.documentfile.provider.DocumentFile
import com.brideto.app.interfaces.RenameTaskListener

internal class VionUtilsRenameClickListener(
    private val editName: EditText,
    private val activity: Activity,
    private val extension: String,
    private val documentFile: DocumentFile?,
    private val toBeRenamed: Any,
    private val renameTaskListener: RenameTaskListener?
) : DialogInterface.OnClickListener {
    override fun onClick(
        di: DialogInterface,
        i: Int
    ) {
        if (!TextUtils.isEmpty(
                editName.getText()
                    .toString().trim()
            )
        ) {
            // Input "  photo " with extension ".jpg" becomes "photo.jpg". The extension is added
            // after trimming, so it is passed exactly as given.
            VionUtils.renameNow(
                activity,
                toBeRenamed,
                documentFile,
                editName.getText()
                    .toString()
                    .trim() + extension,
                renameTaskListener
            )
        } else {
            // With an empty or blank field, renameNow is not called and the error shows on the field.
            editName.setError("Enter a name")
        }
    }
}
