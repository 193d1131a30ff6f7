/*
 * Plain Serializable music record without Room annotations, so it is not a Room table; every
 * field, including the queue flags and play counters, must be passed because none has a default.
 */
package com.brideto.app.core.models

import java.io.Serializable

data class ModelMusic
constructor(var id: Int,
            var name: String?,
            var folderPath: String?,
            var folderName: String?,
            var path: String?,
            var size: Long?,
            var duration: Long?,
            var dateAdded: Long?,
            var dateModified: Long?,
            var isInQueue: Boolean,
            var isPlaying: Boolean,
            var isFavourite: Boolean,
            var timesPlayed: Int,
            var albumArt: String?,
            var positionInQueue: Int) : Serializable
