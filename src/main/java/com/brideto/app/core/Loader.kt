/*
 * Walks the device's storage roots on a background thread, finds audio and video files by name,
 * reads their metadata and inserts one database record per file. scanLibrary derives each root by
 * cutting the app's external files path at "Android", then loadVideosAndMusics recurses through
 * directories, pruning app data and hidden entries. The DAO is shared companion state set by
 * scanLibrary before the walk, and inserts are skipped while it is null. Broadcasts mark the start
 * and end of a scan, and the completion broadcast and listener run on the main thread.
 */
package com.brideto.app.core

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.lifecycle.MutableLiveData
import com.brideto.app.core.database.DatabaseDAO
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class Loader {

    companion object {

        /**
         * Assigned by scanLibrary; insert is skipped while it is null.
         */
        var dao : DatabaseDAO? = null
        val isScanningLibrary = MutableLiveData<Boolean>(false)

        fun scanLibrary(context: Context?, scanCompleteListener: SplashAcitivity.Companion.ScanCompleteListener? = null) {
            if (context==null) return
            context.sendBroadcast(Intent(CONTRACT.ACTION_LIBRARY_SCAN_STARTED))
            // Set before the thread starts so that every recursive call inserts through it.
            dao = VionDatabase.getInstance(context).DAO
            Thread {
                val files = context.getExternalFilesDirs(null)
                files.forEach {
                    // For example, "/storage/emulated/0/Android/data/pkg/files" is cut at
                    // "Android", giving "/storage/emulated/0/" as the root to walk; null entries
                    // in the array are skipped.
                    val i = it?.absolutePath?.indexOf("Android")
                    val path = if (it!=null && i!=null) {
                        it.absolutePath.substring(0, i)
                    } else {
                        null
                    }
                    if (path!=null) {
                        loadVideosAndMusics(context.applicationContext, File(path))
                    }
                }
                // The walk is synchronous on this thread, so this runs only after every root has
                // been visited.
                CoroutineScope(Dispatchers.Main).launch {
                    context.sendBroadcast(Intent(CONTRACT.ACTION_LIBRARY_SCAN_COMPLETED))
                    scanCompleteListener?.onScanCompleted()
                }
            }.start()
        }

        private fun loadVideosAndMusics(context: Context, file: File) {
            val isVideo = VionUtils.isVideo(file.name)
            // The audio check runs only for non-video names, so a name matching both counts as
            // video.
            val isAudio = if (isVideo) false else VionUtils.isAudio(file.name)
            if (isVideo || isAudio) {
                val mediaMetadataRetriever = MediaMetadataRetriever()
                val fileTitle = file.name
                // The last segment of the parent path, e.g. "/storage/emulated/0/Music" gives
                // "Music".
                val fileBucketName = file.parent?.run { substring(lastIndexOf(File.separator)+1) }
                val filePath = file.absolutePath
                val fileSize = file.length()
                var fileDuration = 0L
                val fileLastModified = file.lastModified()
                var fileArt: Uri? = null
                try {
                    mediaMetadataRetriever.setDataSource(filePath)
                    // A missing duration throws here, leaving the duration 0 and skipping the art
                    // lookup below.
                    fileDuration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
                    fileArt = getArtUriFromMusicFile(context, file)
                } catch (ex: Exception) {
                }
                val fileCreated = getAddedDate(file)
                // Falls back to the last-modified time when getAddedDate reports 0.
                val fileDateAdded = if (fileCreated == 0L) fileLastModified else fileCreated
                // Read even when setDataSource failed above; these values may be null, for example
                // for audio files.
                val fileHeight = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                val fileWidth = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)

                val generic = ModelGenericFile(
                    0,
                    if (isAudio) "audio" else "video",
                    fileTitle,
                    file.parent,
                    fileBucketName,
                    path = filePath,
                    size = fileSize,
                    duration = fileDuration,
                    dateAdded = fileDateAdded,
                    dateModified = fileLastModified,
                    height = fileHeight,
                    width = fileWidth,
                    albumArt = fileArt?.toString()
                 )
                // The id of 0 is passed for every record, and the DAO decides how it is stored.
                dao?.insert(generic)
                try {
                    mediaMetadataRetriever.release()
                } catch (ex: Exception) {
                }
                // Media files are leaves, so the directory handling below never applies to them.
                return
            }
            // Skip app-private data and hidden entries, except .Statuses folders
            if (file.absolutePath.contains("Android/data/", true)
                || (file.name.startsWith(".") && !file.absolutePath.contains(".Statuses", true))) {
                return
            }
            // Instead of listing /storage/emulated itself, only its /storage/emulated/0 directory
            // is walked.
            if (file.isDirectory && file.absolutePath=="/storage/emulated") {
                File("/storage/emulated/0").listFiles()?.forEach {
                    loadVideosAndMusics(context, it)
                }
            } else if (file.isDirectory) {
                file.listFiles()?.forEach {
                    loadVideosAndMusics(context, it)
                }
            }
        }

        fun getAddedDate(file: File): Long {
            // Creation time is read through java.nio.file, available from API 26; older versions
            // return 0 so the caller falls back.
            if (Build.VERSION.SDK_INT >= 26) {
                // An entry whose attributes cannot be read, such as a broken link, gives 0 too.
                val av = try {
                    Files.readAttributes(file.toPath(), BasicFileAttributes::class.java)
                } catch (e: IOException) {
                    return 0L
                }
                val time = av.creationTime()
                return time.toMillis()
            }
            return 0L
        }

        fun getArtUriFromMusicFile(context: Context, file: File): Uri {
            var albumArtUri: Uri = Uri.EMPTY
            val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            val projection = arrayOf(MediaStore.Audio.AudioColumns.ALBUM_ID)
            // IS_MUSIC=1 excludes non-music audio, and the path is bound as an argument rather
            // than inlined.
            val selection = "${MediaStore.Audio.AudioColumns.IS_MUSIC + "=1"} AND ${MediaStore.Audio.AudioColumns.DATA} = ?"
            val selectionArgs: Array<String>? = arrayOf(file.absolutePath)
            val sortOrder: String? = null
            context.applicationContext.contentResolver.query(
                collection,
                projection,
                selection,
                selectionArgs,
                sortOrder
            )?.use { cursor ->
                if (cursor.count > 0) {
                    // Only the first matching row is used.
                    cursor.moveToFirst()
                    val idCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM_ID)

                    val albumId = cursor.getLong(idCol)
                    albumArtUri =
                        ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId)
                }
                cursor.close()
            }
            return albumArtUri
        }
    }
}
