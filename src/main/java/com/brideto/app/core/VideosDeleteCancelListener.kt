package com.brideto.app.core

import android.content.DialogInterface

/**
 * when cancel button is clicked in alerts when
 * user chooses to delete videos
 * etc
 */
internal object VideosDeleteCancelListener : DialogInterface.OnClickListener {
    /**
     * A stateless singleton shared by every video delete dialog, which it only dismisses.
     */
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
