/*
 * Handles the confirm button of a video-deletion dialog by passing the chosen files and the
 * optional listener to VionUtils.deleteVideosNow.
 */
package com.brideto.app.core

import android.app.Activity
import android.content.DialogInterface
import android.text.SpannableString
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.interfaces.DeleteTaskListener

class DeleteVideosConfirmListener(
    private val activity: Activity,
    private val span: SpannableString,
    private val list: List<ModelGenericFile>,
    private val listener: DeleteTaskListener?
) : DialogInterface.OnClickListener {


    /**
     * The list goes to VionUtils.deleteVideosNow unchanged before the dialog is
     * dismissed.
     */
    override fun onClick(di: DialogInterface, i: Int) {
        VionUtils.deleteVideosNow(activity, list, listener)
        // The dialog is dismissed only after the deletion call returns.
        di.dismiss()
    }
}
