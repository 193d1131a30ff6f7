/*
 * Closes whichever dialog sent the button press; a null dialog is ignored.
 */
package com.brideto.app.core

import android.content.DialogInterface

class DismissOnClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }

}
