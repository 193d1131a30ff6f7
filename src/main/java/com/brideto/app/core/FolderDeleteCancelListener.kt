package com.brideto.app.core

import android.content.DialogInterface

/**
 * when cancel button is clicked in alerts when
 * user chooses to delete folder
 * etc
 */
internal object FolderDeleteCancelListener : DialogInterface.OnClickListener {
    /**
     * A stateless singleton, so one instance serves every folder delete dialog.
     */
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
