/*
 * Contract for adding or removing selected files and for starting or ending select mode.
 */
package com.brideto.app.core.interfaces

import com.brideto.app.core.models.ModelGenericFile

interface BaseSelectConnectorVideo {
    fun addItem(file: ModelGenericFile)

    fun removeAll()
    fun removeItem(file: ModelGenericFile)

    fun endSelectMode()

    fun startSelectMode()
}
