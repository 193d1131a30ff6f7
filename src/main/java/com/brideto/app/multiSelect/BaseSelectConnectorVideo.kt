/*
 * Contract for tracking a multi-selection of files and switching select mode on and off.
 */
package com.brideto.app.multiSelect

import com.brideto.app.core.models.ModelGenericFile

interface BaseSelectConnectorVideo {
    fun addItem(modelVideo: ModelGenericFile)
    fun removeItem(modelVideo: ModelGenericFile)
    fun removeAll()
    fun startSelectMode()
    fun endSelectMode()
}
