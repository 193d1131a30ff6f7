/*
 * Room row linking a file id, stored in column fileId, to a playlist id and a type.
 */
package com.brideto.app.core.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "playlist_item_table")
class ModelPlaylistItem(@PrimaryKey(autoGenerate = true) var id: Int, @ColumnInfo(name = "fileId") var genericFileId: Int?, var playlistId: Int?, var type: String?)
