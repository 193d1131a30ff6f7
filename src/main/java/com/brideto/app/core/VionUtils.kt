/*
 * Gathers app-wide helpers in one companion object. They cover file-type checks by extension, size
 * and time formatting, device storage and RAM figures, Glide image loading, sharing, and
 * preference getters and setters that all read one cached SharedPreferences. Rename and delete
 * work in two steps. A dialog method shows an AlertDialog wired to listener objects, and the
 * internal ...Now methods hand confirmed work to top-level functions of the same name on the IO
 * dispatcher. On Android 11 and later, file rename and delete instead start a MediaStore consent
 * request. Their inputs are kept in the companion's shared fields until the activity result
 * arrives.
 */
package com.brideto.app.core

import android.app.Activity
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.media.audiofx.AudioEffect
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import androidx.core.view.get
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.brideto.app.R
import com.brideto.app.core.models.ModelFrag
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.core.models.ModelMusic
import com.brideto.app.core.models.ModelPlaylist
import com.brideto.app.interfaces.DeleteTaskListener
import com.brideto.app.interfaces.TaskListener
import com.brideto.app.interfaces.RenameTaskListener
import com.brideto.app.interfaces.ThumbCallback
import com.brideto.app.privateFolder.PrivateAuthenticateActivity
import com.brideto.app.tabVideo.adapters.DeleteDialogAdapter

import java.io.File
import java.net.URI
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class VionUtils {
    companion object {
        /**
         * Each entry keeps its leading dot, and isVideo compares entries as case-insensitive
         * suffixes. The string pieces are joined with single spaces, so splitting on " " yields no
         * empty entries.
         */
        val videoExts =
            (".mp4 .fmp4 .webm .matroska .mkv .mpeg-ps .mpeg .mpg .flv .mpeg-ts" +
                    " .wmv .avi .divx .xvid .rmvb .rm .4k .mov .3gp " +
                    ".m4v .blu-ray .ts .m2ts .swf " +
                    ".asf .vob .h265 .hevc " + ".ogv").split(" ").toTypedArray()

        /**
         * Built the same way as videoExts and read by isAudio; a name such as "song.FLAC" matches
         * ".flac" because the suffix test ignores case.
         */
        val audioExts =
            (".mp3 .alac .pcm_mulaw .pcm_alaw .amrnb .amrwb .dca .au .m4a .ogg .wav .flac .amr .adts .aac" +
                    " .wma .dts .ac3 .eac3 .ape .cue .vorbis .mlp .truehd").split(
                " "
            ).toTypedArray()

        /**
         * Log tag used by log() for every debug line this class writes.
         */
        val TAG = "MY_DEBUG_TAG"

        internal var shownToast: Toast? = null

        /**
         * Holds the file being renamed while the Android 11 write-consent request is pending;
         * renameNow sets it just before starting that request.
         */
        var toBeNamed: ModelGenericFile? = null

        /**
         * Replaced by deleteVideos on Android 11 and later with the files whose deletion is
         * awaiting user consent, so the code receiving request code 101 can learn which files were
         * involved.
         */
        var filesToDelete: ArrayList<ModelGenericFile> = arrayListOf()

        /**
         * New name paired with toBeNamed, set in the same step, so both describe the same pending
         * rename.
         */
        var toBeRenamedNewName: String = ""

        const val DELETE_REQUEST = 324

        /**
         AppUpdateManager by Play services
         Librariy:
         com.google.android.play.core.appupdate.AppUpdateManager;
         com.google.android.play.core.appupdate.AppUpdateManagerFactory;
         com.google.android.play.core.tasks.Task;
         */

        private var hasCheckedForUpdates = false

        /**
         * Only the first call in a process does anything. The flag is set after the block whether
         * or not the update query was built, so a failure is not retried until the process
         * restarts.
         */
        fun checkUpdates(activity: Activity) {
            if (!hasCheckedForUpdates) {
                try { // In case google services unavailable, etc.
                    // The manager is created from the activity, and the success listener gets both
                    // the manager and the activity so it can act on the update info once the
                    // asynchronous task finishes.
                    val appUpdateManager = AppUpdateManagerFactory.create(activity)
                    appUpdateManager.registerListener(UpdateStateListener)
                    val appUpdateInfoTask = appUpdateManager.appUpdateInfo
                    appUpdateInfoTask.addOnSuccessListener(
                        UpdateSuccessListener(
                            appUpdateManager,
                            activity
                        )
                    )
                } catch (e: Throwable) {
                }
            }
            hasCheckedForUpdates = true
        }

        /**
         * Returns at once; thumbnailCoroutine runs on the IO dispatcher in a new scope that no
         * lifecycle cancels.
         */
        fun getThumbnail(path: String?, thumbCallback: ThumbCallback?) {
            CoroutineScope(Dispatchers.IO).launch {
                thumbnailCoroutine(path, thumbCallback)
            }
        }

        fun sendFeedback(context: Context) {
            // Stays null if the package lookup throws, in which case the mail intent is sent with
            // no body text.
            var body: String? = null
            try {
                val versionName =
                    context.packageManager.getPackageInfo(context.packageName, 0).versionName
                // The report combines Build fields, internal storage sizes from formatSize and RAM
                // sizes from convertToStringRepresentation, so the two kinds of size use different
                // formats (for example "4MB" next to "3.5 GB").
                body =
                    "\n\n-----------------------------\nDevice OS: Android " +
                            "\nDevice OS version: Android " + Build.VERSION.RELEASE + "" +
                            "\nApp Version Code: 17" +
                            "\nApp Version Name: " + versionName + "" +
                            "\nDevice Brand: " + Build.BRAND +
                            "\nDevice Model: " + Build.MODEL +
                            "\nDevice: " + Build.DEVICE +
                            "\nDevice Manufacturer: " + Build.MANUFACTURER +
                            "\n" +
                            " \nBuild type: " + Build.TYPE +
                            "\n\nTotal memory : = " + getTotalInternalMemorySize() +
                            "\nAvailable memory : = " + getAvailableInternalMemorySize() +
                            "\n\nTotal RAM: = " + convertToStringRepresentation(getTotalRamSize(context)) +
                            "\nAvailable RAM: = " + convertToStringRepresentation(getAvailableRamSize(context)) +
                            "\n -----------------------------\n "
            } catch (e: PackageManager.NameNotFoundException) {
            }
            val intent = Intent(Intent.ACTION_SEND)
            // The message/rfc822 type asks for a mail client, and setPackage below narrows the
            // target to that single package.
            intent.type = "message/rfc822"
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@feedback.example"))
            intent.putExtra(Intent.EXTRA_SUBJECT, "MP Player")
            intent.putExtra(Intent.EXTRA_TEXT, body)
            intent.setPackage("com.google.android.gm")
            context.startActivity(intent)
        }

        /**
         * Fills a fresh MemoryInfo through ActivityManager and returns totalMem in bytes;
         * getAvailableRamSize does the same but returns availMem.
         */
        fun getTotalRamSize(context: Context): Long {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo: ActivityManager.MemoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            return memoryInfo.totalMem
        }

        fun getAvailableRamSize(context: Context): Long {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            return memoryInfo.availMem
        }

        // Return true if the external media is available
        fun externalMemoryAvailable(): Boolean {
            return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
        }

        // Return the remaining space from the internal memory
        fun getAvailableInternalMemorySize(): String {
            // Free space is the count of blocks available to the app multiplied by the block size,
            // done in Long so large volumes do not overflow Int.
            val path = Environment.getDataDirectory()
            val stat = StatFs(path.path)
            val blockSize = stat.blockSizeLong
            val availableBlocks = stat.availableBlocksLong
            return formatSize(availableBlocks * blockSize)
        }

        // Return the total size of the internal memory
        fun getTotalInternalMemorySize(): String {
            // Total capacity is the block count multiplied by the block size, formatted through
            // formatSize.
            val path = Environment.getDataDirectory()
            val stat = StatFs(path.path)
            val blockSize = stat.blockSizeLong
            val totalBlocks = stat.blockCountLong
            return formatSize(totalBlocks * blockSize)
        }

        // Return the remaining space from the external memory
        fun getAvailableExternalMemorySize(): String {
            // When external storage is not mounted, returns the literal "ERROR" instead of a size,
            // so callers cannot assume the result is numeric.
            if (externalMemoryAvailable()) {
                val path = Environment.getExternalStorageDirectory()
                val stat = StatFs(path.path)
                val blockSize = stat.blockSizeLong
                val availableBlocks = stat.availableBlocksLong
                return formatSize(availableBlocks * blockSize)
            } else {
                return "ERROR"
            }
        }

        // Return the total size of the external memory
        fun getTotalExternalMemorySize(): String {
            // Same mounted check and "ERROR" fallback as getAvailableExternalMemorySize, but
            // counts all blocks instead of only the available ones.
            if (externalMemoryAvailable()) {
                val path = Environment.getExternalStorageDirectory()
                val stat = StatFs(path.path)
                val blockSize = stat.blockSizeLong
                val totalBlocks = stat.blockCountLong
                return formatSize(totalBlocks * blockSize)
            } else {
                return "ERROR"
            }
        }

        // Formats the given size to the closest unit
        fun formatSize(size: Long): String {
            // Uses integer division at most twice, so the largest unit is MB and fractions are
            // dropped. For example, 5,000,000 bytes becomes 4882 KB and then 4 MB, giving "4MB".
            var size = size
            var suffix: String? = null
            if (size >= 1024) {
                suffix = "KB"
                size /= 1024
                if (size >= 1024) {
                    suffix = "MB"
                    size /= 1024
                }
            }
            val resultBuffer = StringBuilder(java.lang.Long.toString(size))
            // Inserts a comma every three digits from the right. For example, 1,048,575 bytes
            // becomes 1023 KB, and an offset of 1 turns "1023" into "1,023", so the result is
            // "1,023KB".
            var commaOffset = resultBuffer.length - 3
            while (commaOffset > 0) {
                resultBuffer.insert(commaOffset, ',')
                commaOffset -= 3
            }
            // Values under 1024 bytes get no suffix at all, so 512 bytes comes back as "512".
            if (suffix != null) resultBuffer.append(suffix)
            return resultBuffer.toString()
        }

        fun moveVideosToPrivateFolder(
            act: Activity?,
            videos: ArrayList<ModelGenericFile>?,
            mListener: TaskListener? = null
        ) {
            // A null activity, a null list or an empty list leaves the method without any effect.
            if (act == null || videos == null || videos.size < 1)
                return
            // A passcode of 0 means no lock is set, so the user is sent to the private-folder
            // authentication screen instead of having anything moved.
            if (VionUtils.getPasscode(act) == 0) {
                launchPrivateFolder(act)
                return
            }
            // The move runs on the Default dispatcher in a new scope; any listener is passed
            // through to MoveVideosToPrivateFolder.
            CoroutineScope(Dispatchers.Default).launch {
                MoveVideosToPrivateFolder(videos, act, mListener).run()
            }
        }

        /**
         * Shared Preferences related methods start
         */
        @JvmStatic
        fun storeHomepage(context: Context, i: Int) {
            // The homepage index is written asynchronously with apply().
            getPrefs(context)?.edit()?.putInt("homepage", i)?.apply()
        }

        @JvmStatic
        fun getHomepage(context: Context): Int {
            // Returns 1 when nothing is stored. The 5 after the elvis operator applies only if
            // getPrefs returns null.
            return getPrefs(context)?.getInt("homepage", 1) ?: 5
        }

        fun sortMusic(context: Context, list: ArrayList<ModelMusic>): ArrayList<ModelMusic> {
            // Both the sort key and the ascending/descending style are read from preferences on
            // every call, so a change made through storeSort or storeSortStyle affects the next
            // sort.
            val sortBy = getSort(context)
            // Any style value other than CONTRACT.SORT_STYLE_ASCENDING selects the descending
            // comparator.
            val asc = getSortStyle(context) == CONTRACT.SORT_STYLE_ASCENDING
            when (sortBy) {
                CONTRACT.SORT_BY_DATE -> {
                    if (asc) {
                        // Lists of zero or one element are left untouched; larger lists are sorted
                        // in place by the comparator chosen for the key and direction.
                        if (list.size > 1)
                            list.sortWith(MusicSortByDateAdded())
                    } else{
                        if (list.size > 1)
                            list.sortWith(MusicSortByDescendingDateAdded())
                    }
                }

                CONTRACT.SORT_BY_NAME -> {
                    if (asc) {
                        if (list.size > 1)
                            list.sortWith(MusicSortByName())
                    } else{
                        if (list.size > 1)
                            list.sortWith(MusicSortByDescendingName())
                    }
                }

                // Sort key 3 sorts by size and key 4 by duration.
                // Keys outside 1 to 4 leave the order as given. The list is sorted in place and
                // the same instance is returned.
                CONTRACT.SORT_BY_SIZE -> {
                    if (asc) {
                        if (list.size > 1)
                            list.sortWith(MusicSortBySize())
                    } else{
                        if (list.size > 1)
                            list.sortWith(MusicSortByDescendingSize())
                    }
                }
                CONTRACT.SORT_BY_LENGTH -> {
                    if (asc) {
                        if (list.size > 1)
                            list.sortWith(MusicSortByDuration())
                    } else{
                        if (list.size > 1)
                            list.sortWith(MusicSortByDescendingDuration())
                    }
                }
            }
            return list
        }

        fun sortVideos(
            context: Context,
            list: ArrayList<ModelGenericFile>
        ): ArrayList<ModelGenericFile> {
            // Same key and style lookup as sortMusic, applied with the video comparators; the list
            // is sorted in place and returned.
            val sortBy = getSort(context)
            val asc = getSortStyle(context) == CONTRACT.SORT_STYLE_ASCENDING
            when (sortBy) {
                CONTRACT.SORT_BY_DATE -> {
                    if (asc) {
                        // A comparator is built only when there are at least two elements.
                        if (list.size > 1)
                            list.sortWith(VideoSortByDateAdded())
                    } else{
                        if (list.size > 1)
                            list.sortWith(VideoSortByDescendingDateAdded())
                    }
                }

                CONTRACT.SORT_BY_NAME -> {
                    if (asc) {
                        if (list.size > 1)
                            list.sortWith(VideoSortByName())
                    } else{
                        if (list.size > 1)
                            list.sortWith(VideoSortByDescendingName())
                    }
                }

                // As in sortMusic, key 3 sorts by size and key 4 by duration.
                CONTRACT.SORT_BY_SIZE -> {
                    if (asc) {
                        if (list.size > 1)
                            list.sortWith(VideoSortBySize())
                    } else{
                        if (list.size > 1)
                            list.sortWith(VideoSortByDescendingSize())
                    }
                }
                CONTRACT.SORT_BY_LENGTH -> {
                    if (asc) {
                        if (list.size > 1)
                            list.sortWith(VideoSortByDuration())
                    } else{
                        if (list.size > 1)
                            list.sortWith(VideoSortByDescendingDuration())
                    }
                }
            }
            return list
        }

        fun shareFiles(act: Activity?, toBeSharedList: List<Any>) {
            // With a null activity nothing is shared.
            if (act == null)
                return
            // The wildcard type lets a single share carry audio and video streams together.
            val intentBuilder = ShareCompat.IntentBuilder.from(act).setType("*/*")
            for (file in toBeSharedList) {
                var fileFile: File? = null
                // Only ModelMusic and ModelGenericFile items with a non-null path are shared; any
                // other item in the list is skipped without error.
                when (file) {
                    is ModelMusic -> {
                        if (file.path != null)
                            fileFile = File(file.path)
                    }
                    is ModelGenericFile -> {
                        if (file.path != null)
                            fileFile = File(file.path)
                    }
                }
                if (fileFile != null) {
                    // The FileProvider authority is the app's package name, so a provider with
                    // that authority must be declared; FileProvider.getUriForFile throws
                    // IllegalArgumentException for a file outside its configured paths.
                    val uri = FileProvider.getUriForFile(act, act.packageName, fileFile)
                    intentBuilder.addStream(uri)
                }
            }
            val intent: Intent = intentBuilder.intent
            // Grants the chosen app read access to the content URIs, because the target cannot
            // open this app's files otherwise.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            act.startActivity(Intent.createChooser(intent, "Share via..."))
        }

        /* Renames any video or music file selected by the user
         @param toBeRenamed: a [ModelMusic] or a [ModelGenericFile] used to obtain the files path
         @param renameTaskListener: [RenameTaskListener] to be called once task has finished.
         @return no return value.
         */
        fun rename(act: Activity?, toBeRenamed: Any, renameTaskListener: RenameTaskListener?) {
            // The path is forced with !!, so a model with a null path throws before any dialog is
            // shown; other argument types leave documentFile null and the method returns.
            var documentFile: DocumentFile? = null
            when (toBeRenamed) {
                is ModelMusic -> {
                    val path: String = toBeRenamed.path!!
                    documentFile = DocumentFile.fromFile(File(path))
                }
                is ModelGenericFile -> {
                    val path: String = toBeRenamed.path!!
                    documentFile = DocumentFile.fromFile(File(path))
                }
            }
            if (act == null || documentFile == null)
                return
            val builder = AlertDialog.Builder(act)
            val editText = EditText(act)
            editText.hint = "Enter name"
            // The name is split at its last dot, so the extension is kept out of the edit field
            // and added back when the rename is confirmed. For example, "trip.clip.mp4" gives
            // format ".mp4" and prefills "trip.clip".
            val nameWithFormat: String = documentFile.name!!
            val indexOfDot = nameWithFormat.lastIndexOf(".")
            val format = nameWithFormat.substring(indexOfDot)
            val name = nameWithFormat.substring(0, indexOfDot)
            editText.setText(name)
            builder.setTitle("Rename...")
            builder.setView(editText)
            builder.setNegativeButton("Cancel", VionUtilsRenameDismissListener)
            // The click listener receives the edit field, the extension, the DocumentFile, the
            // original model and the listener, so it has everything needed to finish the rename
            // after the dialog closes.
            builder.setPositiveButton("Rename", VionUtilsRenameClickListener(editText, act, format, documentFile, toBeRenamed, renameTaskListener))
            builder.create().show()
        }

        /* Renames any video or music folder selected by the user
         @param toBeRenamed: a [ModelGenericFile] used to obtain the folder path
         @param renameTaskListener: [RenameTaskListener] to be called once task has finished.
         @return no return value.
         */
        fun renameFolder(
            act: Activity?,
            toBeRenamed: ModelGenericFile,
            renameTaskListener: RenameTaskListener?
        ) {
            // The folder path is forced with !!, so a model without a folderPath throws here.
            val documentFile = DocumentFile.fromFile(File(toBeRenamed.folderPath!!))
            if (act == null || documentFile == null)
                return
            val builder = AlertDialog.Builder(act)
            val editText = EditText(act)
            editText.hint = "Enter name"
            val nameWithFormat: String = documentFile.name!!
            // Unlike rename, the whole folder name is prefilled, because folders have no extension
            // to keep.
            editText.setText(nameWithFormat)
            builder.setTitle("Rename folder...")
            builder.setView(editText)
            builder.setNegativeButton("Cancel", VionUtilsRenameFolderDismissListener)
            // The folder click listener gets the edit field, the activity, the DocumentFile, the
            // model and the listener.
            builder.setPositiveButton("Rename", VionUtilsRenameFolderClickListener(editText, act, documentFile, toBeRenamed, renameTaskListener))
            builder.create().show()
        }

        /* Checks if device is above Android 11
        @return true or false if so.
         */
        fun android11(): Boolean {
            // True on Android 11 (API 30) and later; the rename and delete methods use this to
            // choose between MediaStore consent requests and direct file operations.
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        }

        fun getVideoIdFromFilePath(
            file: ModelGenericFile,
            contentResolver: ContentResolver
        ): Long {
            // The value -1 means not found; it is returned when no row matches and when the query
            // throws or yields a null cursor.
            var videoId: Long = -1
            try { // in case any exceptions occur.
                val columns = arrayOf(MediaStore.Video.Media._ID)
                val audioUri = MediaStore.Audio.Media.getContentUri("external")
                val videoUri = MediaStore.Video.Media.getContentUri("external")
                // A type of "audio" queries the audio table; every other type, including null,
                // queries the video table.
                val uri = when (file.type) {
                    "audio" -> audioUri
                    else -> videoUri
                }
                // The _ID and DATA column names are the same in the audio and video tables, so one
                // projection and selection serve both. The path must match exactly, so '%' and '_'
                // in it are plain characters.
                val selection = MediaStore.Video.Media.DATA + " = ?"
                // The file path is passed as a bound argument rather than concatenated into the
                // selection, so quotes in the path do not break the query.
                val pathSelectionArgs = arrayOf(file.path)
                val cursor =
                    contentResolver.query(uri, columns, selection, pathSelectionArgs, null)!!
                // Only the first matching row is read; if several rows share the path, the first
                // one the provider returns wins.
                if (cursor.moveToFirst()) videoId = cursor.getLong(cursor.getColumnIndex(columns[0]))
                cursor.close()
            } catch (e: Throwable) {
            }
            return videoId
        }

        internal fun renameNow(
            act: Activity,
            toBeRenamed: Any, documentFile: DocumentFile?,
            newName: String, renameTaskListener: RenameTaskListener?
        ) {

            // On Android 11 and later, a ModelGenericFile is renamed through a MediaStore write
            // request. A ModelMusic, and every file on older versions, goes straight to
            // renameNow (RenameNow.kt) on the IO dispatcher.
            if (android11() && toBeRenamed is ModelGenericFile) {
                // 1) Look up the media id of the file
                val contentResolver = act.contentResolver
                // If no media id is found, the method returns without starting a request and
                // without notifying the listener.
                val fileId = getVideoIdFromFilePath(toBeRenamed, contentResolver).takeIf { it != -1L }
                    ?: return

                // 2) List of URI's:
                val uriList = ArrayList<Uri>()
                val audioUri = MediaStore.Audio.Media.getContentUri("external")
                val videoUri = MediaStore.Video.Media.getContentUri("external")
                val uri = when (toBeRenamed.type) {
                    "audio" -> audioUri
                    else -> videoUri
                }
                // The content URI for one item is built as the table URI plus its id. For example,
                // id 42 in the video table becomes that table's URI followed by "/42".
                val itemUri = ContentUris.withAppendedId(uri, fileId)
                uriList.add(itemUri)

                // createWriteRequest gives a PendingIntent for a system consent dialog; the rename
                // itself must happen after consent is granted.
                val intent = MediaStore.createWriteRequest(act.contentResolver, uriList)
                // saved as state for android 11 permission callback
                toBeNamed = toBeRenamed
                toBeRenamedNewName = newName
                // The result arrives in the activity's onActivityResult with request code 102. The
                // renameTaskListener is not passed along this branch, so completion has to be
                // handled from the saved toBeNamed and toBeRenamedNewName.
                act.startIntentSenderForResult(intent.intentSender, 102, null, 0, 0, 0)
            } else
                CoroutineScope(Dispatchers.IO).launch {
                    // The package-qualified name selects the top-level renameNow function, not
                    // this companion method of the same name. documentFile is forced with !!, so
                    // this branch needs a non-null DocumentFile.
                    com.brideto.app.core.renameNow(act, documentFile!!, newName, toBeRenamed, renameTaskListener)
                }
        }

        internal fun renameFolderNow(
            act: Activity,
            toBeRenamed: ModelGenericFile,
            documentFile: DocumentFile?,
            newName: String,
            renameTaskListener: RenameTaskListener?
        ) {
            // Folder renames always take this path, with no Android 11 consent request. The work
            // runs on the IO dispatcher, and documentFile must be non-null because of the !!.
            CoroutineScope(Dispatchers.IO).launch {
                renameFolderNowCoroutine(act, documentFile!!, newName, toBeRenamed, renameTaskListener)
            }
        }

        fun deleteFolder(act: Activity?, folderPath: String, listener: DeleteTaskListener?) {
            // The message's first line, "This Folder will be deleted", is 27 characters long. That
            // is why the span from 0 to 27 enlarges only that line to 1.5 times its size, and the
            // path below it stays at normal size.
            val deleteMessage = "This Folder will be deleted\n\n$folderPath"
            val spannableMessage = SpannableString(deleteMessage)
            spannableMessage.setSpan(RelativeSizeSpan(1.5f), 0, 27, 0)
            // The message is built before this check, but with a null activity no dialog is shown.
            if (act == null)
                return
            val builder = AlertDialog.Builder(act).setMessage(spannableMessage)
            builder.setNegativeButton("cancel", FolderDeleteCancelListener)
            // The confirm listener receives the activity, the message, the path and the listener,
            // so it can carry out the delete once the user agrees.
            builder.setPositiveButton("Delete", FolderDeleteConfirmListener(act, spannableMessage, folderPath, listener))
            builder.create().show()
        }

        internal fun deleteFolderNow(act: Activity?, folderPath: String?, listener: DeleteTaskListener?) {
            CoroutineScope(Dispatchers.IO).launch {
                // Both the path and the activity are forced with !!, and the call is
                // package-qualified so it reaches the top-level deleteFolderNow rather than this
                // method.
                com.brideto.app.core.deleteFolderNow(folderPath!!, act!!, listener)
            }
        }

        /**
        @param act: activity context needed to create a dialog to ask user permission to delete (necessary in android 11+)
         */
        fun deleteVideos(act: Activity?, list: List<ModelGenericFile>, listener: DeleteTaskListener?) {
            // On Android 11 and later, no in-app dialog is shown; the system consent dialog from
            // createDeleteRequest stands in for it.
            if (android11()) {
                if (act == null)
                    return
                try {
                    val uriList: ArrayList<Uri> = arrayListOf()
                    for (file in list) {
                        val uri = when (file.type) {
                            "audio" -> MediaStore.Audio.Media.getContentUri("external")
                            else -> MediaStore.Video.Media.getContentUri("external")
                        }
                        // Each file is mapped to its table by type and given its MediaStore id
                        // from getVideoIdFromFilePath, which runs one query per file.
                        val uriDelete =
                            ContentUris.withAppendedId(uri, getVideoIdFromFilePath(file, act.contentResolver))
                        uriList.add(uriDelete)
                    }
                    val intent = MediaStore.createDeleteRequest(act.contentResolver, uriList)
                    // saved as state for android 11 permission callback
                    filesToDelete.clear()
                    // The list is copied into the shared field, replacing any earlier pending
                    // delete.
                    filesToDelete.addAll(list)
                    // The result comes back to the activity with request code 101. The listener is
                    // not used on this branch, and any exception while building the request is
                    // swallowed, so nothing is reported to the caller.
                    act.startIntentSenderForResult(intent.intentSender, 101, null, 0, 0, 0)
                } catch (ignore: Throwable) {
                }
            } else {
                // The wording depends on the count. "These videos" is 12 characters and "This
                // video" is 10, which matches the span end used below so that only the first line
                // is enlarged.
                var deleteMessage = "These videos\nwill be deleted"
                if (list.size == 1)
                    deleteMessage = "This video\nwill be deleted"
                val spannableMessage = SpannableString(deleteMessage)
                spannableMessage.setSpan(RelativeSizeSpan(1.5f), 0, if (list.size == 1) 10 else 12, 0)
                if (act == null)
                    return
                val builder: AlertDialog.Builder = AlertDialog.Builder(act)
                builder.setTitle(spannableMessage)
                // The dialog lists the files through DeleteDialogAdapter, with the enlarged text
                // set as the title; the null item listener means tapping a row does nothing.
                val deleteDialogAdapter = DeleteDialogAdapter(act, list)
                builder.setNegativeButton("cancel", VideosDeleteCancelListener)
                builder.setPositiveButton("Delete", DeleteVideosConfirmListener(act, spannableMessage, list, listener))
                builder.setAdapter(deleteDialogAdapter, null)
                builder.create().show()
            }
        }

        internal fun deleteVideosNow(
            act: Activity, modelGenericFileList: List<ModelGenericFile>,
            listener: DeleteTaskListener?
        ) {
            CoroutineScope(Dispatchers.IO).launch {
                // The package-qualified call runs the top-level deleteVideosNow on the IO
                // dispatcher with the same list and listener.
                com.brideto.app.core.deleteVideosNow(modelGenericFileList, act, listener)
            }
        }

        internal fun askTheUserToGrantPermissions(act: Activity) {
            // Opens the system folder-tree picker; the chosen tree comes back to the activity
            // under CONTRACT.EXTERNAL_STORAGE_WRITE_PERMISSION_REQUEST.
            act.startActivityForResult(
                Intent(Intent.ACTION_OPEN_DOCUMENT_TREE),
                CONTRACT.EXTERNAL_STORAGE_WRITE_PERMISSION_REQUEST
            )
            // The toast is posted through the main-dispatcher helper, so it appears alongside the
            // picker.
            showToast(act, "Please choose your SD Card and click \"Allow Access\"")
        }

        @JvmStatic
        fun log(content: String?) {
            // Null content is dropped silently, so callers can pass nullable strings without
            // checking.
            content?.let { Log.d(TAG, content) }
        }

        @JvmStatic
        fun highlightCurrentViewOnly(
            currentView: View?,
            tabHolder: ViewGroup?,
            @DrawableRes visionSelectedDrawable: Int
        ) {
            // Visits every child of the holder, and zero children when the holder is null.
            for (i in 0 until (tabHolder?.childCount ?: 0)) {
                val child = tabHolder?.get(i) ?: break
                val childId = child.id
                // Children are matched by view id, so every child sharing the current view's id is
                // highlighted and all others lose their background; a null currentView clears them
                // all.
                if (currentView != null && childId == currentView.id)
                // highlight the current view:
                    child.setBackgroundResource(
                        visionSelectedDrawable
                    )
                else
                    child.background = null
            }
        }

        @JvmStatic
        fun loadGlideWithLoading(v: ImageView, url: String?) {
            // The thumbnail request shows the loading drawable until the main image at the URL
            // finishes loading.
            Glide.with(v)
                .load(url)
                .thumbnail(
                    Glide.with(v).load(R.drawable.loading)
                )
                .into(v)
        }

        @JvmStatic
        fun loadGlideWithLoading(v: ImageView, @DrawableRes res: Int) {
            // Loads the resource as an animated GIF, cropped to fill the view, with no
            // placeholder.
            Glide.with(v)
                .asGif()
                .load(res)
                .centerCrop()
                .into(v)
        }

        @JvmStatic
        fun loadGlideWithVideoLogo(v: ImageView, url: String?) {
            // The video placeholder is shown while loading and stays if the URL is null.
            Glide.with(v)
                .load(url)
                .placeholder(R.drawable.placeholder_video)
                .into(v)
        }

        @JvmStatic
        fun loadGlideWithAudioLogo(v: ImageView?, url: String?) {
            // A null view makes this a no-op, unlike the other Glide helpers, which take non-null
            // views.
            v ?: return
            Glide.with(v)
                .load(url)
                .placeholder(R.drawable.music_place)
                .into(v)
        }

        @JvmStatic
        fun setUpIcons(tabLayout: TabLayout, contentList: ArrayList<ModelFrag>) {
            // Pairs tab i with the icon of list entry i; getTabAt returns null for positions past
            // the last tab, so extra list entries are skipped.
            contentList.indices.forEach {
                tabLayout.getTabAt(it)?.setIcon(contentList[it].icon)
            }
        }

        @JvmStatic
        fun getDate(milliSeconds: Long, dateFormat: String?): String {
            // The pattern comes from the caller, and formatting uses the device's default locale
            // and time zone, so the same millis can print differently on different devices.
            val formatter = SimpleDateFormat(dateFormat)
            val calendar: Calendar = Calendar.getInstance()
            calendar.timeInMillis = (milliSeconds)
            return formatter.format(calendar.time)
        }

        @JvmStatic
        fun formatMillis(millisec: Long): String {
            // Works in whole seconds and drops the hour field when it is zero. For example,
            // 3,725,000 ms gives "1:02:05", and 65,000 ms gives "1:05".
            var seconds = (millisec / 1000)
            val hours = seconds / 3600
            seconds %= 3600
            val minutes = seconds / 60
            seconds %= 60
            return if (hours > 0) String.format("%d:%02d:%02d", hours, minutes, seconds)
            else String.format("%d:%02d", minutes, seconds)
        }

        @JvmStatic
        fun convertToStringRepresentation(value: Long): String? {
            // Dividers are the byte sizes of TB, GB, MB, KB and B, in descending order, so the
            // first one not larger than the value picks the unit.
            val divider = longArrayOf(1099511627776L, 1073741824L, 1048576L, 1024L, 1L)
            ///the same order as in sizeExts is used
            val sizeExts = arrayOf<String?>("TB", "GB", "MB", "KB", "B")
            // Zero and negative values return an empty string instead of a size.
            if (value < 1) return ""
            var result: String? = null
            for (i in divider.indices) {
                val d: Long = divider.get(i)
                if (value >= d) {
                    // For example, 1,572,864 bytes first reaches the MB divider of 1,048,576, and
                    // format then gives "1.5 MB".
                    result = format(value, d, sizeExts.get(i)!!)
                    break
                }
            }
            return result
        }

        @JvmStatic
        private fun format(value: Long, divider: Long, ext: String): String {
            // A divider of 1 skips the division. DecimalFormat "#,##0.#" groups thousands and
            // keeps at most one fraction digit, so 500 bytes prints as "500 B".
            val result =
                if (divider > 1) value.toDouble() / divider.toDouble() else value.toDouble()
            return DecimalFormat("#,##0.#").format(result) + " " + ext
        }

        /**
         * Cached on first use and shared by every getter and setter here.
         */
        private var sharedPrefs: SharedPreferences? = null

        @JvmStatic
        fun getPrefs(context: Context): SharedPreferences? {
            // The first context supplies the cached instance. The preferences file is app-private,
            // so a later call with a different context gets the same file anyway.
            if (sharedPrefs == null)
                sharedPrefs = context.getSharedPreferences("Files_Records", Context.MODE_PRIVATE)
            return sharedPrefs
        }

        @JvmStatic
        fun storeSort(context: Context, i: Int) {
            // Sort key used by sortMusic and sortVideos, written asynchronously.
            getPrefs(context)?.edit()?.putInt("sort", i)?.apply()
        }

        @JvmStatic
        fun getSort(context: Context): Int {
            // Defaults to key 1 when nothing is stored.
            return getPrefs(context)?.getInt("sort", 1) ?: 1
        }

        @JvmStatic
        fun storeRepeat(context: Context, i: Int) {
            // Uses commit(), which writes synchronously, so the repeat mode is on disk before this
            // returns.
            getPrefs(context)?.edit()?.putInt("repeatmode", i)?.commit()
        }

        @JvmStatic
        fun getRepeat(context: Context): Int {
            // Returns 1 when unset; the 4 applies only if getPrefs returns null.
            return getPrefs(context)?.getInt("repeatmode", 1) ?: 4
        }

        @JvmStatic
        fun storeTheme(context: Context, i: Int) {
            // The theme index is written asynchronously with apply().
            getPrefs(context)?.edit()?.putInt("key_theme", i)?.apply()
        }

        @JvmStatic
        fun getTheme(context: Context): Int {
            // Returns theme 1 when nothing has been stored.
            return getPrefs(context)?.getInt("key_theme", 1) ?: 1
        }

        @JvmStatic
        fun storeSortStyle(context: Context, sort: Int) {
            // The stored style is compared against CONTRACT.SORT_STYLE_ASCENDING by the sort
            // methods.
            getPrefs(context)?.edit()?.putInt("sort_style", sort)?.apply()
        }

        @JvmStatic
        fun getSortStyle(context: Context): Int {
            // Defaults to style 2 when unset.
            return getPrefs(context)?.getInt("sort_style", 2) ?: 2
        }

        fun getBackgroundPlay(context: Context): Boolean {
            // Background playback is off until setBackgroundPlay stores true.
            return getPrefs(context)?.getBoolean("bg", false) ?: false
        }

        @JvmStatic
        fun showToast(context: Context?, msg: String?) {
            // Posting to the main dispatcher lets background coroutines call this directly; a null
            // context shows nothing.
            CoroutineScope(Dispatchers.Main).launch {
                context?.let { showToastNow(it, msg) }
            }
        }

        @JvmStatic
        fun showToast(context: Context?, msg: Int) {
            CoroutineScope(Dispatchers.Main).launch {
                // The package-qualified call picks the top-level showToast that takes a string
                // resource id, not this overload.
                context?.let { com.brideto.app.core.showToast(it, msg) }
            }
        }

        fun fromUri(context: Context?, uri: Uri): DocumentFile? {
            val fromUri = uri.toString()
            // Any URI string starting with "file" is turned into a java.io.File and wrapped
            // directly. Other schemes need a context and return null without one.
            return if (fromUri.startsWith("file"))
                DocumentFile.fromFile(File(URI.create(fromUri)))
            else
                context?.let { DocumentFile.fromSingleUri(it, uri) }
        }

        fun setHighlightedQuery(tvName: TextView,
                                tvFolderName: TextView,
                                name: String?,
                                folderName: String?,
                                currentQuery: String?) {
            //highlight query in name first
           try {
               // Missing query, name or folder name leaves both views as they are.
               if (currentQuery == null || name == null || folderName == null)
                   return
               else if (name.contains(currentQuery, true)) {
                   // The match is found on lowercased copies, so the span marks the original
                   // casing. For example, query "clip" in "Holiday Clip" gives start 8 and end 12.
                   val startIndex = name.lowercase().indexOf(currentQuery.lowercase())
                   val endIndex = startIndex + currentQuery.length
                   if (!(startIndex < 0 || endIndex < 0 || startIndex > endIndex)) {
                       val highlightSpan =
                           SpannableString(name)
                       highlightSpan
                           .setSpan(
                               BackgroundColorSpan(Color.RED),
                               startIndex,
                               endIndex,
                               0
                           )
                       tvName.text = highlightSpan
                   }
                   // Only one view is highlighted per call; a match in the name stops the folder
                   // name from being checked. With no match in either, neither view is changed, so
                   // an earlier span stays until the caller resets the text.
                   return
               } // for folder name next:
               else if (folderName.contains(currentQuery, true)) {
                   val startIndex = folderName.lowercase().indexOf(currentQuery.lowercase())
                   val endIndex = startIndex + currentQuery.length
                   if (!(startIndex < 0 || endIndex < 0 || startIndex > endIndex)) {
                       val highlightSpan =
                           SpannableString(folderName)
                       highlightSpan
                           .setSpan(
                               BackgroundColorSpan(Color.RED),
                               startIndex,
                               endIndex,
                               0
                           )
                       tvFolderName.text = highlightSpan
                   }
                   return
               }
           } catch (e: Throwable) {
           }
        }

        fun setBackgroundPlay(context: Context, checked: Boolean) {
            // The flag is read back by getBackgroundPlay under the same "bg" key.
            getPrefs(context)?.edit()?.putBoolean("bg", checked)?.apply()
        }

        fun openEqualizer(activity: AppCompatActivity, sessionId: Int) {
            // ERROR_BAD_VALUE marks an audio session id the platform cannot use, so the user gets
            // a toast instead of the effect panel.
            if (sessionId == AudioEffect.ERROR_BAD_VALUE)
                showToast(activity, R.string.cant_open_eq)
            else {
                try {
                    // Asks the system for an audio effect control panel bound to this session; if
                    // no app provides one, the catch below shows a toast instead.
                    val intent = Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL)
                    intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, "com.MPPlayer")
                    intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, sessionId)
                    intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC)
                    activity.startActivityForResult(intent, 0)
                } catch (notFound: ActivityNotFoundException) {
                    showToast(activity, R.string.no_eq)
                }
            }
        }

        fun deleteVideoPlaylist(act: Activity?, playlist: ModelPlaylist) {
            // With a null activity no dialog appears and nothing is deleted.
            if (act != null) {
                val deleteMessage = "This playlist will be deleted"
                val builder: AlertDialog.Builder = AlertDialog.Builder(act)
                builder.setTitle(deleteMessage)
                builder.setNegativeButton("cancel", PlaylistDeleteCancelListener)
                // Deletion happens only through the confirm listener, which receives the activity,
                // the message and the playlist.
                builder.setPositiveButton("Delete", DeletePlaylistConfirmListener(act, deleteMessage, playlist))
                builder.create().show()
            }
        }

        fun storeFingerPrintLogin(context: Context, checked: Boolean) {
            // Stored under "finger" and read back by getFingerPrintLogin.
            getPrefs(context)?.edit()?.putBoolean("finger", checked)?.apply()
        }

        fun getFingerPrintLogin(c: Context): Boolean {
            // Defaults to true when never stored, so fingerprint login is on until turned off;
            // false is returned only if getPrefs gives null.
            return getPrefs(c)?.getBoolean("finger", true) ?: false
        }

        /**
         * The user can store a code to lock the content within the app
         * By default is set to zero, which means it's turned off.
         */
        fun storePasscode(context: Context, code: Int) {
            // Read back by getPasscode; moveVideosToPrivateFolder checks it before moving files.
            getPrefs(context)?.edit()?.putInt("code", code)?.apply()
        }

        fun getPasscode(c: Context): Int {
            // Returns 0 when unset, which the code treats as no passcode.
            return getPrefs(c)?.getInt("code", 0) ?: 0
        }

        /**
         * Shared Preferences related methods end
         */

        fun rateNow(act: Activity) {
            // The store page URL is built from this app's package name, so it always points at the
            // installed app's own listing.
            val uri = Uri.parse("https://play.google.com/store/apps/details?id=" + act.packageName)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = uri
            act.startActivity(intent)
        }

        // App in background
        @JvmStatic
        fun storeBg(context: Context, i: Int) {
            // Uses commit() for a synchronous write, like storeRepeat.
            getPrefs(context)?.edit()?.putInt("background", i)?.commit()
        }

        @JvmStatic
        fun getBg(context: Context): Int {
            // Defaults to 1 when nothing is stored.
            return getPrefs(context)?.getInt("background", 1) ?: 1
        }

        fun displayHintDialog(
            context: Context,
            title: String,
            message: String,
            buttonText: String? = null,
            buttonOnClick: DialogInterface.OnClickListener? = null
        ) {
            val builder = AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
            // A button is added only when both its text and its listener are given; otherwise the
            // dialog has no button.
            if (buttonText != null && buttonOnClick != null) {
                builder.setPositiveButton(buttonText, buttonOnClick)
            }
            builder.create().show()
        }

        fun launchPrivateFolder(context: Context?) {
            // A null context launches nothing; otherwise the authentication activity opens before
            // the private folder is shown.
            context?.startActivity(
                Intent(
                    context,
                    PrivateAuthenticateActivity::class.java
                )
            )
        }

        fun hasInternet(context: Context?): Boolean {
            val connectivityManager =
                context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            val nf = connectivityManager?.activeNetworkInfo
            // False when there is no context, no connectivity service or no active network;
            // otherwise reports whether that network is connected.
            return nf != null && nf.isConnected
        }

        /**
         * Create Video Folder Dialog
         */
        fun showCreateVideoPlaylistDialog(context: Context?) {
            if (context == null) return
            val createPlaylistEditText = EditText(context)
            createPlaylistEditText.hint = context.getString(R.string.write_name)
            // Uses the framework AlertDialog rather than the AppCompat one used by the other
            // dialogs here.
            val builder = android.app.AlertDialog.Builder(context)
            builder.setTitle(context.getString(R.string.create_new_playlist))
            builder.setView(createPlaylistEditText)
                .setPositiveButton(
                    context.getString(R.string.commit),
                    CreateVideoPlaylistClickListener(context, createPlaylistEditText)
                )
                .setNegativeButton(context.getString(R.string.cancel), DismissOnClickListener())
            val dialog = builder.create()
            // The show listener is attached before show() so it runs when the dialog first appears
            // and can reach the dialog's buttons.
            dialog.setOnShowListener(PlaylistDialogShowListener(dialog))
            dialog.show()
        }

        fun isVideo(name: String): Boolean {
            var isVideo = false
            // Checks every extension with no early exit; any single suffix match makes the result
            // true.
            for (videoFormat in videoExts) {
                if (name.endsWith(videoFormat, true)) isVideo = true
            }
            return isVideo
        }

        fun isAudio(name: String): Boolean {
            var isAudio = false
            // Same suffix test as isVideo, using the audio list.
            for (audioFormat in audioExts)
                if (name.endsWith(audioFormat, true)) isAudio = true
            return isAudio
        }

        fun scaleDown(realImage: Bitmap, maxImageSize: Float, filter: Boolean = false): Bitmap {
            // The smaller of the two ratios keeps the aspect ratio. For example, a 400x200 image
            // with max 100 gets ratio 0.25 and becomes 100x50. Images smaller than the maximum are
            // scaled up by the same rule.
            val ratio = minOf(maxImageSize / realImage.width, maxImageSize / realImage.height)
            val width = Math.round(ratio * realImage.width)
            val height = Math.round(ratio * realImage.height)
            // The filter flag picks bilinear filtering in createScaledBitmap; it is off by
            // default.
            return Bitmap.createScaledBitmap(realImage, width, height,
                filter)
        }

        fun getAutoscan(context: Context): Boolean {
            // Autoscan is on until storeAutoscan writes false.
            return getPrefs(context)?.getBoolean("autoscan", true) ?: true
        }

        fun storeAutoscan(context: Context, autoscan: Boolean) {
            getPrefs(context)?.edit()?.putBoolean("autoscan", autoscan)?.apply()
        }

        @JvmStatic
        fun getPath(context: Context, uri: Uri): String? {

            // Document URIs are resolved by provider authority. Plain content URIs are queried for
            // their _data column, and file URIs give their path directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
                // ExternalStorageProvider
                if (isExternalStorageDocument(uri)) {
                    // Document ids take the form volume:relativePath. For example,
                    // "primary:Movies/a.mp4" becomes the external storage root followed by
                    // "/Movies/a.mp4".
                    val docId = DocumentsContract.getDocumentId(uri)
                    val split = docId.split(":")
                    val type = split[0]

                    var fullPath = "non"

                    if ("primary".equals(type, ignoreCase = true)) {
                        fullPath = Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                    } else {

                        // non-primary volumes e.g. home //sdcard/Android/obb/sdxxxx-xxxx
                        val dirs: Array<File> = context.externalMediaDirs
                        // For a volume other than primary, the app's external media directory on
                        // that volume is found by its volume id, and everything before "Android"
                        // is kept as the volume root, with the relative path added after it.
                        for (file in dirs) {
                            fullPath = file.absolutePath
                            if (fullPath.contains(type)) {
                                // sdcard/Android/obb/sdxxxx-xxxx
                                fullPath = fullPath.substring(0, fullPath.indexOf("Android")) + split[1]
                                break
                            }
                        }
                    }
                    return fullPath
                } else if (isDownloadsDocument(uri)) {
                    // DownloadsProvider

                    val id = DocumentsContract.getDocumentId(uri)
                    // Numeric ids are rows of the public downloads. Newer versions also give
                    // "raw:" ids, which carry the path itself, and other ids such as "msf:12",
                    // which are read from the document itself.
                    if (id.startsWith("raw:")) return id.removePrefix("raw:")
                    // Numeric ids become rows in the public downloads table. A non-numeric id
                    // makes the elvis branch query the original document URI instead.
                    val contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"),
                        id.toLongOrNull() ?: return getDataColumn(context, uri, null, null)
                    )
                    return getDataColumn(context, contentUri, null, null)
                } else if (isMediaDocument(uri)) {
                    // MediaProvider
                    val docId = DocumentsContract.getDocumentId(uri)
                    // Media ids look like "video:42", which maps to the video table with _id = 42.
                    val split = docId.split(":")
                    val type = split[0]

                    var contentUri: Uri? = null
                    // An unrecognised type leaves contentUri null. getDataColumn then fails on
                    // uri!!, catches the exception and returns null.
                    when (type) {
                        "image" -> {
                            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        }
                        "video" -> {
                            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        }
                        "audio" -> {
                            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        }
                    }
                    return getDataColumn(
                        context,
                        contentUri,
                        "_id=?",
                        arrayOf(split[1])
                    )
                }
            } else if ("content".equals(uri.scheme, ignoreCase = true)) {
                // This branch also covers content URIs that are not document URIs, such as
                // MediaStore item URIs.
                return getDataColumn(context, uri, null, null)
            } else if ("file".equals(uri.scheme, ignoreCase = true)) {
                return uri.path
            }

            // Reached when a document URI comes from any authority other than the three handled
            // above, and for any other scheme.
            return null
        }


        private fun getDataColumn(
            context: Context, uri: Uri?, selection: String?,
            selectionArgs: Array<String>?
        ): String? {

            var cursor: Cursor? = null
            val column = "_data"
            val projection = arrayOf(column)

            try {
                // Queries only the _data column; the selection and arguments narrow it to one row
                // when a table URI is passed.
                cursor = context.contentResolver.query(uri!!, projection, selection, selectionArgs, null)
                // Only the first row is read, and a null or empty cursor gives null.
                if (cursor != null && cursor.moveToFirst()) {
                    val columnIndex = cursor.getColumnIndexOrThrow(column)
                    val string = cursor.getString(columnIndex)
                    cursor.close()
                    return string
                } else {
                    cursor?.close()
                    return null
                }
            } catch (e: Exception) {
                // Ordinary exceptions, including a null URI and a missing column, give null. Other
                // Throwables are rethrown after the cursor is closed.
                cursor?.close()
                return null
            } catch (e: Throwable) {
                cursor?.close()
                throw e
            }
        }

        private fun isExternalStorageDocument(uri: Uri): Boolean {
            // Each of these checks compares the URI authority with the fixed authority of a system
            // documents provider.
            return "com.android.externalstorage.documents" == uri.authority
        }

        private fun isDownloadsDocument(uri: Uri): Boolean {
            return "com.android.providers.downloads.documents" == uri.authority
        }

        private fun isMediaDocument(uri: Uri): Boolean {
            return "com.android.providers.media.documents" == uri.authority
        }

        /*
         * Store list type, Grid or Linear
         */
        fun getListType(context: Context): Boolean {
            // True, the default, means a linear list; false means a grid with getGridSpanCount
            // columns.
            return getPrefs(context)?.getBoolean("list_type", true) ?: true
        }

        fun setListType(context: Context, isList: Boolean) {
            // Written synchronously with commit() so the new layout type is stored before
            // updateRecyclerViewItems reads it.
            getPrefs(context)?.edit()?.putBoolean("list_type", isList)?.commit()
        }

        fun getGridSpanCount(context: Context): Int {
            // A grid has 2 columns until setGridSpanCount stores another value.
            return (getPrefs(context)?.getInt("col_span", 2) ?: 2)
        }

        fun setGridSpanCount(context: Context, colSpan: Int) {
            getPrefs(context)?.edit()?.putInt("col_span", colSpan)?.commit()
        }

        fun updateRecyclerViewItems(context: Context, rcv: RecyclerView) {
            val isList = VionUtils.getListType(context)
            val span = VionUtils.getGridSpanCount(context)
            // The layout manager is rebuilt from the stored preferences each time, so calling this
            // after setListType or setGridSpanCount applies the change.
            rcv.layoutManager =
                if (isList)
                    LinearLayoutManager(context)
                else
                    GridLayoutManager(context, span)
            val adapter = rcv.adapter
            // Clearing the adapter and setting it again makes the RecyclerView drop its current
            // view holders and bind new ones under the new layout manager.
            rcv.adapter = null
            rcv.adapter = adapter
        }

    }
}
