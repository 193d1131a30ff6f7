/*
 * Shared dialog button handler that does nothing but dismiss the dialog it is attached to.
 */
package com.brideto.app.core

import android.content.DialogInterface

internal object VionUtilsRenameDismissListener : DialogInterface.OnClickListener {
    override fun onClick(
        di: DialogInterface,
        i: Int
    ) {
        di.dismiss()
    }
}
