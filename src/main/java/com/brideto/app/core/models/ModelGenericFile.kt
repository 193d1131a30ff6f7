package com.brideto.app.core.models

import java.io.Serializable

/**
 * As a data class, equality and hashCode cover every field, including mutable isPlaying and
 * timesPlayed, so changing one breaks hash-based lookup.
 */
data class ModelGenericFile
constructor(var id: Int,
            var type: String?,
            var name: String?,
            var folderPath: String?,
            var folderName: String?,
            var path: String?,
            var size: Long?,
            var duration: Long?,
            var dateAdded: Long?,
            var dateModified: Long?,
            var height: String?,
            var width: String?,
            var timesPlayed: Int,
            var isInQueue: Boolean,
            var positionInQueue: Int,
            var isPlaying: Boolean,
            var isFavourite: Boolean,
            var albumArt: String?) : Serializable
