/*
 * Declares one callback that takes the id of a playlist to add to.
 */
package com.brideto.app.tabVideo.dialogs

interface MultiSelectPlaylistListener {
    fun addToPlaylist(playlistId: Int)
}
