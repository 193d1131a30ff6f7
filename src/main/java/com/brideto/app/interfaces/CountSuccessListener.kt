/*
 * Callback interface delivering one integer value when an operation succeeds.
 */
package com.brideto.app.interfaces

interface CountSuccessListener {
    fun onSuccess(num : Int)
}
