/*
 * Room entity for one row of generic_file_table, and Serializable so the whole object can be
 * serialized. With autoGenerate, an id of 0 lets Room assign one on insert. The counters and flags
 * default to zero or false.
 */
package com.brideto.app.core.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "generic_file_table")
data class ModelGenericFile
constructor(@PrimaryKey(autoGenerate = true) var id: Int,
            var type: String?,
            var name: String?,
            var folderPath: String?,
            var folderName: String?,
            var path: String?,
            var size: Long?,
            var duration: Long?,
            @ColumnInfo(name = "dateAddedInSeconds") var dateAdded: Long?,
            @ColumnInfo(name = "dateModifiedInSeconds") var dateModified: Long?,
            var height: String?,
            var width: String?,
            var timesPlayed: Int = 0,
            var inQueue: Boolean = false,
            var positionInQueue: Int = 0,
            var isPlaying: Boolean = false,
            var isFavourite: Boolean = false,
            var albumArt: String?) : Serializable
