package com.brideto.app.core.models

/**
 * A plain class, so equality is by reference. genericFileId and playlistId may be null.
 */
class ModelPlaylistItem(var id: Int, var genericFileId: Int?, var playlistId: Int?, var type: String?)
