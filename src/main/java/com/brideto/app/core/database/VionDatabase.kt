/*
 * A Room database over file, playlist and playlist-item tables, built lazily as a single instance
 * for the process. Callers reach its DAO through getDAO or the DAO property.
 */
package com.brideto.app.core.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.core.models.ModelPlaylist
import com.brideto.app.core.models.ModelPlaylistItem

@Database(
    entities = [ModelGenericFile::class, ModelPlaylist::class, ModelPlaylistItem::class], version = 2, exportSchema = true
)
abstract class VionDatabase : RoomDatabase() {
    companion object {
        lateinit var instance: VionDatabase

        @Synchronized
        fun getInstance(context: Context): VionDatabase {
            if (!this::instance.isInitialized) {
                instance = Room.databaseBuilder(
                    context.applicationContext,
                    VionDatabase::class.java, "MPDatabase"
                )
                    .fallbackToDestructiveMigration()
                    .build()
            }
            return instance
        }

    }


    abstract fun getDAO(): DatabaseDAO

    /**
     * The JvmName makes Java callers see this getter as DAO().
     */
    val DAO: DatabaseDAO @JvmName("DAO") get() = getDAO()


}
