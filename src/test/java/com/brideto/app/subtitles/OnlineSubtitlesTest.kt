/*
 * Drives the online-subtitles dialog under Robolectric against a local subtitle server that serves
 * three .srt files from a temporary folder. setUp starts the server on a free port and points the
 * URL builder at it through a system property. tearDown stops the server and clears the property,
 * so each test talks only to its own server. Each test shows the dialog over a bare activity and,
 * where the work runs off the main thread, polls with waitUntil. The checks cover the prefilled
 * query, the listed matches, the saved file and the toasts that close or keep the dialog.
 */
package com.brideto.app.subtitles

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.R
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.tabVideo.dialogs.OnlineSubtitlesDialog
import com.quararia.opensubtitlesandroid.LocalSubtitlesServer
import com.quararia.opensubtitlesandroid.OpenSubtitlesUrlBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Online subtitles: the dialog searches the local subtitle server and downloads into Subtitles/. */
@RunWith(RobolectricTestRunner::class)
class OnlineSubtitlesTest {
    /**
     * The rule makes a fresh folder for each test and deletes it afterwards, so served files never
     * carry over between tests.
     */
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var server: LocalSubtitlesServer
    /**
     * Kept as a field so the download test can compare the saved file's length and text with
     * exactly what was served.
     */
    private val srt = "1\n00:00:01,000 --> 00:00:02,000\nHello\n"

    @Before
    fun setUp() {
        val folder = tmp.newFolder("site")
        // Two of the three files match "The.Movie.2010" and one does not, so a search for that
        // title must list exactly two rows.
        File(folder, "The.Movie.2010.srt").writeText(srt)
        File(folder, "The.Movie.2010.French.srt").writeText("1\n00:00:01,000 --> 00:00:02,000\nBonjour\n")
        File(folder, "Another.Film.srt").writeText(srt)
        // Port 0 lets the system pick a free port, and baseUrl carries the port it chose.
        server = LocalSubtitlesServer(folder, 0).start()
        // The property must be in place before any dialog builds a URL, which is why it is set
        // here, ahead of every test.
        System.setProperty(OpenSubtitlesUrlBuilder.BASE_URL_PROPERTY, server.baseUrl)
    }

    @After
    fun tearDown() {
        server.stop()
        // Clearing the property keeps later tests in the same JVM from reaching a stopped server.
        System.clearProperty(OpenSubtitlesUrlBuilder.BASE_URL_PROPERTY)
    }

    /** Shows the dialog for a video as the bottom sheet does. */
    private fun open(videoName: String): OnlineSubtitlesDialog {
        // setup drives the activity to resumed, so its fragment manager can show the dialog.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Only the file name matters here, because the dialog builds its query from it.
        val video = ModelGenericFile(1, "video", videoName, "/v", "v", "/v/$videoName", 1L, 1L, 1L, 1L, "1", "1", albumArt = null)
        val dialog = OnlineSubtitlesDialog(video)
        dialog.show(activity.supportFragmentManager, "")
        // Running the pending fragment transaction makes requireView work as soon as this returns.
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    private fun waitUntil(condition: () -> Boolean) {
        // The deadline is ten seconds; if the condition is still false then, the assertTrue below
        // fails the test instead of letting it hang.
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            // Each round runs main-looper work that the background search or download posted, then
            // sleeps 20 ms so that work can progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    private fun rows(dialog: OnlineSubtitlesDialog): RecyclerView {
        // The list is not laid out on its own in this test, so it is measured and laid out at
        // 1000x1000 to create the view holders that findViewHolderForAdapterPosition returns.
        val list = dialog.recyclerView!!
        list.measure(1000, 1000)
        list.layout(0, 0, 1000, 1000)
        return list
    }

    @Test
    fun searchListsTheServersMatches() {
        val dialog = open("The_Movie.2010.mp4")
        // Only the extension is dropped from "The_Movie.2010.mp4"; the underscore stays, yet the
        // server still matches both The.Movie.2010 files.
        assertEquals("The_Movie.2010", dialog.requireView().findViewById<EditText>(R.id.edit_query).text.toString())
        dialog.requireView().findViewById<Button>(R.id.btn_search).performClick()
        // A set adapter is the sign that the search results have arrived.
        waitUntil { dialog.recyclerView?.adapter != null }
        val list = rows(dialog)
        assertEquals(2, list.adapter!!.itemCount)
        val names = (0 until 2).map { (list.findViewHolderForAdapterPosition(it)!!.itemView as TextView).text.toString() }
        assertEquals(listOf("The.Movie.2010.French.srt", "The.Movie.2010.srt"), names)
    }

    @Test
    fun tapDownloadsTheSubtitleIntoSubtitlesFolder() {
        val dialog = open("The.Movie.2010.mkv")
        dialog.requireView().findViewById<Button>(R.id.btn_search).performClick()
        waitUntil { dialog.recyclerView?.adapter != null }
        val context = dialog.requireContext()
        // Position 1 holds The.Movie.2010.srt, per the order the search test checks.
        rows(dialog).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Cutting the app's external files path before "Android" gives the storage root, where the
        // Subtitles folder is expected.
        val root = context.getExternalFilesDir(null)!!.absolutePath.substringBefore("Android")
        val saved = File(root, "Subtitles/The.Movie.2010.srt")
        // Waiting on the full length ensures the file is completely written before it is read.
        waitUntil { saved.length() == srt.length.toLong() }
        assertEquals(srt, saved.readText())
        shadowOf(Looper.getMainLooper()).idle()
        // After a successful download the dialog dismisses itself.
        assertFalse(dialog.isAdded)
    }

    @Test
    fun nameWithoutDotIsTheQuery() {
        // A name with no dot becomes the query whole.
        assertEquals("Clip", open("Clip").requireView().findViewById<EditText>(R.id.edit_query).text.toString())
    }

    @Test
    fun emptyQueryAsksForAName() {
        val dialog = open("Clip.mp4")
        // Clearing the prefilled query takes the empty-input branch.
        dialog.requireView().findViewById<EditText>(R.id.edit_query).setText("")
        dialog.requireView().findViewById<Button>(R.id.btn_search).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Enter a movie name", ShadowToast.getTextOfLatestToast())
        // The dialog stays open so the user can still type a name.
        assertTrue(dialog.isAdded)
    }

    @Test
    fun noResultSaysNoneFoundAndCloses() {
        // "Holiday.2021" matches none of the three served files.
        val dialog = open("Holiday.2021.mp4")
        dialog.requireView().findViewById<Button>(R.id.btn_search).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "No subtitles found" }
        assertFalse(dialog.isAdded)
    }
}
