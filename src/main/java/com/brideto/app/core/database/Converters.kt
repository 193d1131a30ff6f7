/*
 * Lets Room store a ModelGenericFile column as JSON text: Gson writes the object out, and a
 * TypeToken tells Gson which type to read back.
 */
package com.brideto.app.core.database

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.brideto.app.core.models.ModelGenericFile

object Converters {
    @TypeConverter
    fun fromModelGenericFile(modelGenericFile: ModelGenericFile?): String {
        // Gson writes a null argument as the text null.
        return Gson().toJson(modelGenericFile)
    }

    @TypeConverter
    fun fromString(string: String?): ModelGenericFile {
        val token = object : TypeToken<ModelGenericFile>() {}.type
        return Gson().fromJson(string, token)
    }
}
