/*
 * Shows a short toast for a string resource id, and prints any exception it throws instead of
 * passing it on.
 */
package com.brideto.app.core

import android.content.Context
import android.widget.Toast

suspend fun showToast(context: Context, msg: Int) {
    try {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
