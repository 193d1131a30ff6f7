/*
 * Tests VionUtils and its dialogs under Robolectric, using an in-memory Room database and the
 * emulated external storage root. Each test calls a VionUtils method and confirms any dialog it
 * opens through the latest shadow dialog. It then waits on the shared done list, which the rename
 * and delete listeners append to, and checks files, database rows and sent broadcasts. JUnit makes
 * a new instance for every test, so the init block gives each test an empty database. Sort
 * preferences outlive the instance, so the @After hook puts them back.
 */
package com.brideto.app.core

import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.provider.DocumentsContract
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.room.Room
import com.brideto.app.R
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.core.models.ModelMusic
import com.brideto.app.interfaces.DeleteTaskListener
import com.brideto.app.interfaces.TaskListener
import com.brideto.app.interfaces.RenameTaskListener
import com.brideto.app.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The shared code under the screens: sort keys, the rename/delete joins of VionUtils. */
@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so every use goes through VionDatabase.getInstance and
     * reaches the in-memory database that init installs.
     */
    private val dao get() = VionDatabase.getInstance(app).DAO
    /**
     * Every file and folder the tests create, rename or delete sits under this root, so the paths
     * the listeners report can be checked with File.exists.
     */
    private val root = Environment.getExternalStorageDirectory()
    /**
     * Holds the outcome callbacks in the order they arrive. The tests compare the whole list, so a
     * missing, extra or duplicate callback fails them.
     */
    private val done = ArrayList<String>()

    init {
        // Replaces the database before any DAO use, and the tests rely on getInstance then
        // returning it. allowMainThreadQueries lets the test thread call the DAO directly.
        VionDatabase.instance = Room.inMemoryDatabaseBuilder(app, VionDatabase::class.java).allowMainThreadQueries().build()
    }

    /** VionUtils keeps its preferences for the whole run: leave the default sort for the next tests. */
    @After
    fun defaultSort() {
        // Restores date sorting in descending order after every test, since the sort tests leave
        // other values stored.
        VionUtils.storeSort(app, CONTRACT.SORT_BY_DATE)
        VionUtils.storeSortStyle(app, CONTRACT.SORT_STYLE_DESCENDING)
    }


    /**
     * setup() takes the activity through create, start and resume, giving the rename and delete
     * calls a live activity to open their dialogs on.
     */
    private fun host() = Robolectric.buildActivity(MediaBaseActivity::class.java).setup().get()

    /**
     * Fails with a ClassCastException if the latest dialog is not an AlertDialog. When text is
     * given it also fails if the dialog holds no EditText, because of the !! on the search result.
     * The text is typed before the positive button is clicked, so the click sees it.
     */
    private fun confirmLatestDialog(text: String? = null) {
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        text?.let { find(d.window!!.decorView)!!.setText(it) }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Searches depth first in child order and returns the first EditText it meets, or null when
     * the tree has none.
     */
    private fun find(v: View): EditText? {
        if (v is EditText) return v
        if (v is ViewGroup) (0 until v.childCount).forEach { i -> find(v.getChildAt(i))?.let { return it } }
        return null
    }

    /**
     * Each outcome adds a distinct word to done, so a test can tell success from failure and count
     * repeated successes.
     */
    private val renameListener = object : RenameTaskListener {
        override fun onRenameSuccess(context: Context, message: String?) { done.add("renamed") }
        override fun onRenameFailed(context: Context, err: String?) { done.add("rename failed") }
    }

    /**
     * Records only the final outcome of a deletion, so done stays free of progress entries.
     */
    private val deleteListener = object : DeleteTaskListener {
        override fun onDeletionSuccess(context: Context, message: String?) { done.add("deleted") }
        // Progress reports are ignored, so they never appear in done.
        override fun onDeletionProcess(context: Context, deleted: Int, total: Int) {}
        override fun onDeletionFailed(context: Context, err: String?) { done.add("failed") }
    }

    // a..d ordered by name; by date "bacd", by duration "cdab", by size "adbc" (all eight orders differ)
    private val date = mapOf("a" to 2L, "b" to 1L, "c" to 3L, "d" to 4L)
    /**
     * Each map has a distinct value per name, so every field gives a single, unambiguous order.
     */
    private val duration = mapOf("c" to 1L, "d" to 2L, "a" to 3L, "b" to 4L)
    private val size = mapOf("a" to 1L, "d" to 2L, "b" to 3L, "c" to 4L)
    /**
     * Maps each sort key to the ascending order it should give. For key 1 (date), the dates b=1,
     * a=2, c=3, d=4 give "bacd". Key 2 is the plain name order "abcd".
     */
    private val expected = mapOf(1 to "bacd", 2 to "abcd", 3 to "adbc", 4 to "cdab")

    /**
     * Takes size, duration and both date fields from the maps by name. The two date positions get
     * the same value, so either one gives the same order.
     */
    private fun video(n: String) =
        ModelGenericFile(0, "video", n, "/m", "m", "/m/$n", size[n], duration[n], date[n], date[n], null, null, albumArt = null)

    private fun music(n: String) =
        ModelMusic(0, n, "/m", "m", "/m/$n", size[n], duration[n], date[n], date[n], false, false, false, 0, null, 0)

    @Test
    fun eachSortKeyAndDirectionOrdersByItsField() {
        // Covers all four keys in both directions. The inputs "dbac" and "cadb" match none of the
        // eight expected strings, so a sort that returns its input unchanged fails every case.
        for (key in 1..4) for (style in 1..2) {
            VionUtils.storeSort(app, key)
            VionUtils.storeSortStyle(app, style)
            // Style 1 is checked against the ascending string and style 2 against its reverse. For
            // example, key 4 with style 2 expects "badc".
            val want = if (style == 1) expected[key] else expected[key]!!.reversed()
            val videos = VionUtils.sortVideos(app, arrayListOf(video("d"), video("b"), video("a"), video("c")))
            val musics = VionUtils.sortMusic(app, arrayListOf(music("c"), music("a"), music("d"), music("b")))
            assertEquals("video key $key style $style", want, videos.joinToString("") { it.name!! })
            assertEquals("music key $key style $style", want, musics.joinToString("") { it.name!! })
        }
    }

    @Test
    fun sortDialogStoresTheChosenSortAndAsksForARefresh() {
        val act = host()
        // The dialog gets the activity's window manager as well as the activity.
        SortDialog(act, act.windowManager).show()
        val d = ShadowDialog.getLatestDialog()
        // Both radio clicks are checked before the refresh button is pressed, so the choice must
        // be stored at the moment of the click.
        d.findViewById<View>(R.id.rb_by_size).performClick()
        d.findViewById<View>(R.id.rb_by_descending).performClick()
        assertEquals(CONTRACT.SORT_BY_SIZE, VionUtils.getSort(app))
        assertEquals(CONTRACT.SORT_STYLE_DESCENDING, VionUtils.getSortStyle(app))
        // Sizes a=1, d=2, b=3, c=4 sorted in descending order give "cbda", which confirms that the
        // stored choice is applied by sortVideos.
        assertEquals("cbda", VionUtils.sortVideos(app, arrayListOf(video("a"), video("b"), video("c"), video("d"))).joinToString("") { it.name!! })
        d.findViewById<View>(R.id.btn_refresh_lists).performClick()
        // The refresh button must send a broadcast with action "8" and close the dialog.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "8" })
        assertFalse(d.isShowing)
    }

    @Test
    fun renameRenamesTheFileAndTheFolderWithItsRows() {
        val act = host()
        // The file needs content and an existing parent folder so that the rename has a real file
        // to move.
        val song = File(root, "Music/song.mp3").apply { parentFile!!.mkdirs(); writeText("x") }
        // The dialog is given "tune" without an extension, and the check below expects tune.mp3,
        // so the rename keeps the original extension.
        VionUtils.rename(act, ModelMusic(1, "song.mp3", song.parent, "Music", song.path, 1, 1, 1, 1, false, false, false, 0, null, 0), renameListener)
        confirmLatestDialog("tune")
        // The rename finishes off the test thread, so the assertions must wait for the listener
        // callback.
        waitUntil("file renamed") { done.isNotEmpty() }
        assertEquals(listOf("renamed"), done)
        assertTrue(File(root, "Music/tune.mp3").exists() && !song.exists())

        val movies = File(root, "Movies").apply { mkdirs() }
        File(movies, "a.mp4").writeText("x")
        // The row is inserted first so that renameFolder has a row whose folder name and path it
        // must rewrite along with the folder on disk.
        dao.insertNow(ModelGenericFile(0, "video", "a.mp4", movies.path, "Movies", "${movies.path}/a.mp4", 1, 1, 1, 1, null, null, albumArt = null))
        VionUtils.renameFolder(act, dao.getAllVideos()!![0], renameListener)
        confirmLatestDialog("Clips")
        // Waits for both the second callback and the row update, because either can land before
        // the other.
        waitUntil("folder renamed") { done.size == 2 && dao.getAllVideos()!![0].folderName == "Clips" }
        val row = dao.getAllVideos()!![0]
        assertEquals(listOf("renamed", "renamed"), done)
        // The row's path must point into the renamed folder, and the old folder must no longer
        // exist on disk.
        assertEquals(File(root, "Clips/a.mp4").path, row.path)
        assertTrue(File(row.path!!).exists() && !movies.exists())
    }

    @Test
    fun deleteFolderDeletesItAndItsRows() {
        val act = host()
        val folder = File(root, "Trash").apply { mkdirs() }
        dao.insertNow(ModelGenericFile(0, "video", "a.mp4", folder.path, "Trash", "${folder.path}/a.mp4", 1, 1, 1, 1, null, null, albumArt = null))
        // Deleting by folder path must remove the folder from disk and also drop the video rows
        // stored under it.
        VionUtils.deleteFolder(act, folder.path, deleteListener)
        confirmLatestDialog()
        waitUntil("folder deleted") { done.isNotEmpty() }
        assertEquals(listOf("deleted"), done)
        assertFalse(folder.exists())
        assertTrue(dao.getAllVideos()!!.isEmpty())
        // A broadcast with action "18" must be sent once the deletion ends.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "18" })
    }

    @Test
    fun moveToPrivateDropsTheRowAndAFailedDeleteIsNoSuccess() {
        val act = host()
        val movies = File(root, "Movies").apply { mkdirs() }
        File(movies, "m.mp4").writeText("x")
        dao.insertNow(ModelGenericFile(0, "video", "m.mp4", movies.path, "Movies", "${movies.path}/m.mp4", 1, 1, 1, 1, null, null, albumArt = null))
        VionUtils.storePasscode(app, 1234)
        VionUtils.moveVideosToPrivateFolder(act, ArrayList(dao.getAllVideos()!!), object : TaskListener {
            override fun onSuccess() { done.add("moved") }
            override fun onFailure() {}
        })
        waitUntil("moved") { done.isNotEmpty() }
        VionUtils.storePasscode(app, 0)
        // The row is dropped, and the file ends up in the app's "Pri_vid" external files folder
        // under the name "m", without its extension.
        assertTrue(dao.getAllVideos()!!.isEmpty() && File(act.getExternalFilesDir("Pri_vid"), "m").exists())
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "18" })

        // A row whose file is gone cannot be deleted: it fails, and no success follows.
        done.clear()
        val gone = ModelGenericFile(0, "video", "gone.mp4", "/absent", "absent", "/absent/gone.mp4", 1, 1, 1, 1, null, null, albumArt = null)
        // Calls deleteVideosNow directly on an IO coroutine. Completion is then judged by the job
        // rather than by a callback, because the failure path is the one under test.
        val job = CoroutineScope(Dispatchers.IO).launch { deleteVideosNow(listOf(gone), act, deleteListener) }
        waitUntil("delete ended") { job.isCompleted }
        // Exactly one "failed" entry, with no "deleted" entry after it.
        assertEquals(listOf("failed"), done)
    }

    @Test
    fun downloadsDocumentsWithoutNumericIdsDoNotCrashGetPath() {
        val auth = "com.android.providers.downloads.documents"
        // Registers a provider for the downloads authority that answers the documents-provider
        // intent, so DocumentsContract recognises URIs under this authority as document URIs.
        shadowOf(app.packageManager).apply {
            addOrUpdateProvider(ProviderInfo().apply { authority = auth; packageName = app.packageName; name = "Downloads" })
            addIntentFilterForProvider(ComponentName(app.packageName, "Downloads"), IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
        }
        val path = "/storage/emulated/0/Download/a.mp4"
        // An id of the form "raw:" followed by a path must give back exactly that path.
        assertEquals(path, VionUtils.getPath(app, DocumentsContract.buildDocumentUri(auth, "raw:$path")))
        // A non-numeric id such as "msf:12" must give null rather than throw.
        assertNull(VionUtils.getPath(app, DocumentsContract.buildDocumentUri(auth, "msf:12")))
    }
}
