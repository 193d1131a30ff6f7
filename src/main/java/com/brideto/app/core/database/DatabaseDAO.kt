/*
 * Stores and queries media file rows, playlists and playlist membership through Room, across three
 * tables: generic_file_table, playlist_table and playlist_item_table. The play queue is kept in
 * the file rows themselves: inQueue marks membership, positionInQueue gives the order, and
 * isPlaying marks the current entry within each media type. The methods with bodies combine the
 * annotated queries into larger steps, such as appending, playing next, renaming a folder or
 * filling a playlist. When they finish, they report through listener callbacks. Suspend methods
 * run as coroutines, while the other methods block the calling thread.
 */
package com.brideto.app.core.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.SkipQueryVerification
import androidx.room.Transaction
import androidx.room.Update
import com.brideto.app.core.VionUtils
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.core.models.ModelPlaylist
import com.brideto.app.core.models.ModelPlaylistItem
import com.brideto.app.interfaces.CountSuccessListener
import com.brideto.app.interfaces.InsertedListener
import com.brideto.app.interfaces.TaskListener
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Room generates the implementation of every annotated method, and the methods with bodies run
 * inside it, calling those queries in sequence.
 */
@Dao
interface DatabaseDAO {

    /**
     * Clears the playing flag only within one type, so an audio row and a video row can both be
     * marked playing at the same time.
     */
    @Query("UPDATE generic_file_table SET isPlaying = 0 WHERE isPlaying = 1 AND type = :type")
    suspend fun cleanOldIsPlaying(type: String)

    /**
     * Removes the file from every playlist, while the playlist rows themselves stay.
     */
    @Query("DELETE FROM playlist_item_table WHERE fileId = :id")
    fun deleteFromAllPlaylists(id: Int)

    @Delete()
    suspend fun delete(modelGenericFile: ModelGenericFile)

    /**
     * Deletes the row by its primary key, then drops its playlist items, then reports. A null file
     * skips both deletes, but the listener still gets onSuccess.
     */
    suspend fun delete(
        modelGenericFile: ModelGenericFile?,
        transaction: TransactionListener? = null
    ) {
        modelGenericFile?.let { delete(it) }
        modelGenericFile?.id?.let { deleteFromAllPlaylists(it) }
        transaction?.onSuccess()
    }

    /**
     * Removes file rows only, and any playlist items that point at them stay in
     * playlist_item_table.
     */
    @Query("DELETE FROM generic_file_table WHERE folderPath = :folderPath")
    fun deleteFolder(folderPath: String)

    @Query("DELETE FROM playlist_item_table WHERE playlistId = :playlistId AND fileId = :videoId")
    fun deleteGenericFileFromPlaylist(playlistId: Int, videoId: Int)

    /**
     * Rows are matched by path, so the path itself never changes here, and a null date writes NULL
     * into its column.
     */
    @Query("UPDATE generic_file_table SET name = :name , dateAddedInSeconds = :dateAdded , dateModifiedInSeconds = :dateModified WHERE path = :path")
    fun updateGenericFile(
        name: String,
        dateAdded: Long?,
        dateModified: Long?,
        path: String
    )

    /**
     * Ids with no row are simply absent from the result, and the SQL gives no ordering that
     * follows the list.
     */
    @Transaction
    @Query("SELECT * FROM generic_file_table WHERE id IN (:list)")
    suspend fun getByIds(list: List<Int>): List<ModelGenericFile>

    /**
     * This is the suspend twin of getGenericFileByPath; insert uses the blocking one inside its
     * transaction.
     */
    @Query("SELECT * FROM generic_file_table WHERE path = :path LIMIT 1")
    suspend fun getByPath(path: String): ModelGenericFile?

    @Query("SELECT * FROM generic_file_table WHERE path = :path LIMIT 1")
    fun getGenericFileByPath(path: String): ModelGenericFile?

    @Query("SELECT * FROM generic_file_table WHERE id = :id LIMIT 1")
    suspend fun getById(id: Int): ModelGenericFile?

    @Transaction
    @Query("SELECT * FROM generic_file_table WHERE type = :genericType ORDER BY LOWER(name) ASC")
    fun getAll(genericType: String): LiveData<List<ModelGenericFile>>

    /**
     * The query has no DISTINCT, so a folder path appears once for each file it holds.
     */
    @Query("SELECT folderPath FROM generic_file_table WHERE type = :type ORDER BY name DESC")
    fun allFolders(type: String): LiveData<List<String>>

    /**
     * Renames a folder in one statement and rebuilds each path from the new folder and the file
     * name: new folder "/m/b" with name "x.mp4" gives "/m/b/x.mp4", always joined with '/'.
     */
    @Query("UPDATE generic_file_table SET folderPath = :newFolderPath , folderName = :newFolderName, path = :newFolderPath || '/' || name WHERE folderPath = :oldFolderPath")
    fun updateFolderNow(
        oldFolderPath: String,
        newFolderPath: String,
        newFolderName: String
    )

    /**
     * Performs the same rename as updateFolderNow, but row by row in Kotlin and joined with
     * File.separator. Each row is a separate update call, and the listener fires after the loop
     * even when no row matched.
     */
    fun updateFolderPathAndName(
        oldFolderPath: String,
        newFolderPath: String,
        newFolderName: String,
        transactionListener: TransactionListener? = null
    ) {
        val items = getAllByFolderPath(oldFolderPath)
        items?.forEach {
            it.folderName = newFolderName
            it.folderPath = newFolderPath
            it.path = newFolderPath + File.separator + it.name
            update(it)
        }
        transactionListener?.onSuccess()
    }

    @Update
    fun updateInQueue(modelGenericFile: ModelGenericFile)

    /**
     * Ties in positionInQueue put the newest dateAddedInSeconds first, and the LiveData emits
     * again whenever the table changes.
     */
    @Query("SELECT * FROM generic_file_table WHERE inQueue = 1 AND type = :type ORDER BY positionInQueue ASC, dateAddedInSeconds DESC")
    fun getQueue(type: String): LiveData<List<ModelGenericFile>>

    /**
     * Returns a blocking snapshot of the same query, which append and playNext use to compute
     * positions.
     */
    @Query("SELECT * FROM generic_file_table WHERE inQueue = 1 AND type = :type ORDER BY positionInQueue ASC, dateAddedInSeconds DESC")
    fun getQueueList(type: String): List<ModelGenericFile>

    /**
     * Because the list is sorted by positionInQueue ascending, the last element holds the largest
     * position: positions 0, 1 and 4 give the new item 5, and an empty queue starts it at 0. A
     * null type throws at the !! assertion.
     */
    fun append(genericFileItem: ModelGenericFile) {
        val queueList = getQueueList(genericFileItem.type!!)
        if (queueList.size == 0) {
            genericFileItem.positionInQueue = 0
            genericFileItem.inQueue = true
            update(genericFileItem)
        } else {
            // place after the last item of the queue
            genericFileItem.positionInQueue = queueList[queueList.size - 1].positionInQueue + 1
            genericFileItem.inQueue = true
            update(genericFileItem)
        }
    }

    @Query("DELETE FROM generic_file_table WHERE type='video'")
    fun deleteAllVideos()

    @Query("SELECT * FROM generic_file_table WHERE type='video'")
    fun getAllVideos(): List<ModelGenericFile>?

    @Query("SELECT * FROM generic_file_table WHERE type='audio'")
    fun getAllAudios(): List<ModelGenericFile>?

    @SkipQueryVerification
    @Query("SELECT * FROM generic_file_table WHERE type='audio' ORDER BY title ASC")
    fun getAllAudiosLive(): LiveData<List<ModelGenericFile>>

    /**
     * Sorts on raw name with the default collation, unlike getAll, which sorts on LOWER(name).
     */
    @Query("SELECT * FROM generic_file_table WHERE type='video' ORDER BY name ASC")
    fun getAllVideosLive(): LiveData<List<ModelGenericFile>>

    @Query("UPDATE generic_file_table SET isPlaying = 1 WHERE id=:id")
    suspend fun setIsPlaying(id: Int)

    @Query("UPDATE generic_file_table SET isFavourite = 0 WHERE id=:id")
    suspend fun setNotFavourite(id: Int)

    @Query("UPDATE generic_file_table SET isFavourite = 1 WHERE id=:id")
    suspend fun setFavourite(id: Int)

    /**
     * Reads the current flag and writes the opposite one through the two fixed queries. An unknown
     * id changes nothing, and the read and the write are separate calls.
     */
    suspend fun toggleFavourite(id: Int) {
        VionUtils.log("toggling id $id")
        val item = getById(id)
        VionUtils.log("is the item object null? ${item == null}")
        item?.let {
            if (it.isFavourite) {
                VionUtils.log("isFavourite true")
                setNotFavourite(id)
            } else {
                setFavourite(id)
                VionUtils.log("isFavourite false")
            }
        }
    }

    /**
     * Rows are matched by path, not id, so an unknown path changes nothing.
     */
    @Query("UPDATE generic_file_table SET timesPlayed = timesPlayed + 1 WHERE path=:path")
    fun incrementPlayedTimes(path: String)

    @Update
    fun update(modelGenericFile: ModelGenericFile)

    /**
     * A row whose primary key already exists is replaced instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertNow(modelGenericFile: ModelGenericFile)

    /**
     * Rows are matched by path, not id. A null path returns early without calling the listener. An
     * existing path is left untouched, but the listener still fires. The check and the insert are
     * one transaction, so two scans running at once never store a path twice.
     */
    @Transaction
    fun insert(
        modelGenericFile: ModelGenericFile,
        transactionListener: TransactionListener? = null
    ) {
        if (modelGenericFile.path == null) return
        val item = getGenericFileByPath(modelGenericFile.path!!)
        if (item == null) {
            insertNow(modelGenericFile)
        }
        transactionListener?.onSuccess()
    }

    /**
     * The old flag is cleared before the new one is set. In the reverse order the clear would also
     * reset this row, since it has the same type.
     */
    suspend fun setPlaying(modelGenericFile: ModelGenericFile) {
        cleanOldIsPlaying(modelGenericFile.type!!)
        setIsPlaying(modelGenericFile.id)
        VionUtils.log("setting ${modelGenericFile.path} at playing")
    }

    /**
     * Places the item right after the playing entry, and the rows after that one move one place
     * on, so the item plays next whatever the files' dates. If no entry is playing, nothing is
     * written.
     */
    fun playNext(toBeInsertedItem: ModelGenericFile, insertedListener: InsertedListener? = null) {
        var inserted = false
        val queueList = getQueueList(toBeInsertedItem.type!!)

        // An empty queue makes the item position 0 and marks it playing, but inserted stays false,
        // so the listener is not called.
        if (queueList.isEmpty()) {
            toBeInsertedItem.positionInQueue = 0
            toBeInsertedItem.inQueue = true
            toBeInsertedItem.isPlaying = true
            update(toBeInsertedItem)

        } else {
            // put the item right after the one that is playing
            var found = -1
            // found is set on the playing row, and the block below runs in that same iteration.
            // Resetting found stops later rows from triggering it again, unless another row is
            // also playing. For example, with positions 0, 1 and 2 and index 1 playing, the item
            // gets 2 and the former index-2 row gets 3.
            queueList.forEachIndexed { index, modelGenericFile ->
                if (modelGenericFile.isPlaying) found = index
                if (found != -1) {
                    toBeInsertedItem.inQueue = true
                    toBeInsertedItem.positionInQueue = modelGenericFile.positionInQueue + 1
                    queueList.drop(index + 1).forEachIndexed { i, next ->
                        next.positionInQueue = toBeInsertedItem.positionInQueue + 1 + i
                        update(next)
                    }
                    update(toBeInsertedItem)
                    inserted = true
                    found = -1
                }
            }

        }

        // The listener is posted to the main thread on a new scope, and only once a placement
        // happened.
        CoroutineScope(Dispatchers.Main).launch {
            if (inserted) {
                insertedListener?.inserted()
            }
        }
    }

    @Query("SELECT * FROM generic_file_table WHERE isFavourite = 1 AND type = :genericType ORDER BY dateAddedInSeconds DESC")
    fun getFavourite(genericType: String): LiveData<List<ModelGenericFile>>

    /**
     * Ties in timesPlayed keep no defined order.
     */
    @Query("SELECT * FROM generic_file_table WHERE type = :genericType ORDER BY timesPlayed DESC")
    fun getMostPlayed(genericType: String): LiveData<List<ModelGenericFile>>

    @Query("SELECT * FROM generic_file_table WHERE timesPlayed = 0 AND type = :genericType ORDER BY dateAddedInSeconds DESC")
    fun getNotPlayed(genericType: String): LiveData<List<ModelGenericFile>>

    @Query("SELECT * FROM generic_file_table WHERE type = :genericType ORDER BY dateAddedInSeconds DESC")
    fun getRecentlyAdded(genericType: String): LiveData<List<ModelGenericFile>>

    /**
     * Returns at most five items whose playlist and file both exist, with no ORDER BY choosing
     * which five.
     */
    @Query("SELECT t1.* FROM playlist_item_table t1 INNER JOIN playlist_table t2 ON t1.playlistId  = t2.id INNER JOIN generic_file_table t3 ON t1.fileId  = t3.id LIMIT 5")
    fun getPlaylistItem(): List<ModelPlaylistItem>?

    @Query("SELECT * FROM playlist_item_table WHERE playlistId = :playlistId AND fileId = :genericFileId")
    fun getPlaylistItem(playlistId: Int, genericFileId: Int): ModelPlaylistItem?

    fun insertVideoToPlaylist(playlistItem: ModelPlaylistItem) {
        // Guards against duplicates: the item is inserted only when this playlist and file pair is
        // absent. A null id throws at the !! assertion.
        if (getPlaylistItem(
                playlistItem.playlistId!!,
                playlistItem.genericFileId!!
            ) == null
        ) insertVideoToPlaylistNow(playlistItem)
    }

    fun insertVideosToPlaylist(
        playlistId: Int,
        list: ArrayList<ModelGenericFile>,
        myListener: TaskListener?
    ) {

        // Any Throwable ends the loop and reports onFailure, and items already inserted stay.
        try {
            list.forEach {
                val item = ModelPlaylistItem(0, it.id, playlistId, it.type)
                insertVideoToPlaylist(item)
            }
            myListener?.onSuccess()
        } catch (e: Throwable) {
            myListener?.onFailure()
        }

    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertVideoToPlaylistNow(playlistItem: ModelPlaylistItem)

    /**
     * Returns only video playlists, newest createdAt first.
     */
    @Query("SELECT * FROM playlist_table WHERE type='video' ORDER BY createdAt DESC")
    fun getPlaylists(): LiveData<List<ModelPlaylist>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun createPlaylist(modelPlaylist: ModelPlaylist)

    @Delete
    suspend fun deletePlaylist(model: ModelPlaylist)

    @Query("SELECT t3.id FROM playlist_item_table t1 INNER JOIN playlist_table t2 ON t1.playlistId = t2.id INNER JOIN generic_file_table t3 ON t1.fileId = t3.id WHERE t2.id = :playlistId AND t3.type = :type")
    suspend fun getIdsFromPlaylist(
        playlistId: Int,
        type: String
    ): List<Int>

    /**
     * Returns the files in one playlist of one type, with no ORDER BY.
     */
    @Query("SELECT t3.* FROM playlist_item_table t1 INNER JOIN generic_file_table t3 ON t1.fileId = t3.id WHERE t1.playlistId = :playlistId AND t3.type = :type")
    suspend fun getPlaylistGenericFiles(playlistId: Int, type: String): List<ModelGenericFile>

    @Query("SELECT COUNT(*) FROM playlist_item_table t1 INNER JOIN playlist_table t2 ON t1.playlistId = t2.id INNER JOIN generic_file_table t3 ON t1.fileId = t3.id INNER JOIN generic_file_table t5 ON t1.fileId = t5.id WHERE t1.playlistId = :playlistId AND t5.type = :type LIMIT 50")
    suspend fun getCountInPlaylist(
        playlistId: Int,
        type: String
    ): Int

    /**
     * Clamps a negative count to 0 before handing it to the listener.
     */
    suspend fun getCountInPlaylist(playlistId: Int, type: String, listener: CountSuccessListener) {
        val count = getCountInPlaylist(playlistId, type)
        listener.onSuccess(if (count < 0) 0 else count)
    }

    /**
     * The inner joins keep only items whose playlist and file both still exist.
     */
    @Transaction
    @Query("SELECT t1.* FROM playlist_item_table t1 INNER JOIN playlist_table t2 ON t1.playlistId = t2.id INNER JOIN generic_file_table t3 ON t1.fileId = t3.id WHERE t1.fileId = :genericFileId")
    fun getPlaylistsOfThisVideo(genericFileId: Int): List<ModelPlaylistItem>?

    @Transaction
    @Query("SELECT * FROM generic_file_table WHERE folderPath  = :folderPath AND type = :type")
    fun getFolderFiles(folderPath: String, type: String): LiveData<List<ModelGenericFile>>

    /**
     * This blocking list feeds updateFolderPathAndName and addAllToPlaylist.
     */
    @Query("SELECT * FROM generic_file_table WHERE folderPath = :folderPath")
    fun getAllByFolderPath(folderPath: String): List<ModelGenericFile>?

    fun addAllToPlaylist(playlistId: Int, folderPath: String, myListener: TaskListener? = null) {
        val list = getAllByFolderPath(folderPath)
        list?.let {
            // No listener is passed to the inner call, so myListener gets onSuccess once it
            // returns, whether that call caught an error or the folder had no rows.
            insertVideosToPlaylist(playlistId, it as ArrayList<ModelGenericFile>, null)
        }
        myListener?.onSuccess()
    }

    /**
     * Emits null while no row of that type is playing.
     */
    @Query("SELECT * FROM generic_file_table WHERE isPlaying=1 AND type = :type LIMIT 1")
    fun getIsPlaying(type: String): LiveData<ModelGenericFile?>

    /**
     * Matches a prefix of the file name or folder name. SQLite LIKE ignores ASCII case, so "ma"
     * matches "Mask.mp4" or a folder "Music", and any % or _ in the query acts as a wildcard.
     */
    @Query("SELECT * FROM generic_file_table WHERE (name LIKE :query || '%' OR folderName LIKE :query || '%') AND type = :type")
    fun searchFiles(query: String, type: String): LiveData<List<ModelGenericFile>>

    /**
     * The list must not be empty, since its first element's type decides which queue is cleared.
     * Any type other than "audio" clears the video queue.
     */
    suspend fun addQueue(list: List<ModelGenericFile>) {
        // The clean queries reset isPlaying and inQueue for the whole type, so only the list's
        // rows make up the new queue.
        if (list[0].type == "audio") cleanAudioQueue() else cleanVideoQueue()

        // Positions follow list order from 0: three files get 0, 1 and 2.
        var i = 0
        list.forEach {
            it.inQueue = true
            it.positionInQueue = i
            updateInQueue(it)
            i++
        }

    }

    /**
     * Resets queue membership and playing state for every video row.
     */
    @Query("UPDATE generic_file_table SET isPlaying = 0, inQueue = 0 WHERE type = 'video'")
    suspend fun cleanVideoQueue()

    @Query("UPDATE generic_file_table SET isPlaying = 0, inQueue = 0 WHERE type = 'audio'")
    suspend fun cleanAudioQueue()

}
