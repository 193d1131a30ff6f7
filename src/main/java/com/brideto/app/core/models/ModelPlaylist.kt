package com.brideto.app.core.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * A playlist of the user's; the DAO lists those of type "video", newest first.
 */
@Entity(tableName = "playlist_table")
class ModelPlaylist(
    @PrimaryKey(autoGenerate = true) var id: Int,
    var name: String?,
    var type: String? = "video",
    var createdAt: Long = System.currentTimeMillis()
) : Serializable
