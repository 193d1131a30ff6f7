/*
 * Parameterless callback signalling that an insert has finished.
 */
package com.brideto.app.interfaces

interface InsertedListener {
    fun inserted()
}
