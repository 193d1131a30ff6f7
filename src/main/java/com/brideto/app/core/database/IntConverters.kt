/*
 * Lets Room store Int values as decimal text; fromString throws NumberFormatException when the
 * stored text is not a number.
 */
package com.brideto.app.core.database

import androidx.room.TypeConverter

object IntConverters {
    @TypeConverter
    fun toString( int: Int): String {
        return int.toString()
    }

    @TypeConverter
    fun fromString(string: String): Int {
        return string.toInt()
    }

}
