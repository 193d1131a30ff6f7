package com.brideto.app.core

import android.content.DialogInterface

/**
 * when cancel button is clicked in alerts when
 * user chooses to delete playlist
 * etc
 */
internal object PlaylistDeleteCancelListener : DialogInterface.OnClickListener {
    /**
     * Cancelling only dismisses the dialog and leaves the playlist untouched.
     */
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
