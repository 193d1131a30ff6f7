/*
 * Shows a short toast after cancelling the previous one kept in VionUtils.shownToast; any
 * exception is printed and swallowed.
 */
package com.brideto.app.core

import android.content.Context
import android.widget.Toast

fun showToastNow(context: Context, msg: String?) {
    try {
        VionUtils.shownToast?.cancel()
        VionUtils.shownToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT)
        VionUtils.shownToast?.show()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
