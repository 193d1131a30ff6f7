/*
 * Once an AlertDialog is shown, colors its positive button green and its negative button white.
 */
package com.brideto.app.core

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color

class PlaylistDialogShowListener(private val dialog: AlertDialog) :
    DialogInterface.OnShowListener {
    override fun onShow(shownDialog: DialogInterface?) {
        // Buttons are read from the dialog passed to the constructor, not from shownDialog, and
        // only now, because they exist once it is shown.
        val btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        btnPositive.setTextColor(Color.GREEN)
        val btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        btnNegative.setTextColor(Color.WHITE)
    }
}
