/*
 * Callback that receives the ModelMusic item behind a clicked folder entry.
 */
package com.brideto.app.interfaces

import com.brideto.app.core.models.ModelMusic

interface FolderClickListener {
    fun onFolderClicked(modelMusic: ModelMusic)
}
