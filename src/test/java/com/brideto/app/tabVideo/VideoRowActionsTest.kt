/*
 * Exercises each button of the per-row bottom sheet on the home screen. The sheet helper taps a
 * row's more button, waits for the sheet fragment, checks its title, presses the button and waits
 * until the sheet is gone. Each test then checks the dialog, database row, file or started service
 * that the button leads to. Delete and rename finish only after grant answers the system's consent
 * request. Two tests recreate the activity to see the sheet and playlist dialog return with their
 * data. One test binds the playlist adapter on its own.
 */
package com.brideto.app.tabVideo

import android.app.AlertDialog
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.R
import com.brideto.app.core.VHPlaylistDialog
import com.brideto.app.core.models.ModelPlaylist
import com.brideto.app.core.models.ModelPlaylistItem
import com.brideto.app.core.services.VideoService
import com.brideto.app.interfaces.ShouldCheckListener
import com.brideto.app.tabVideo.adapters.PlaylistDialogVideoAdapter
import com.brideto.app.tabVideo.dialogs.OnlineSubtitlesDialog
import com.brideto.app.tabVideo.dialogs.PlaylistsDialogVideo
import com.brideto.app.tabVideo.dialogs.PropertiesDialogVideo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** The row's "more" sheet (issue 4): each of its buttons, from the home screen. */
@RunWith(RobolectricTestRunner::class)
class VideoRowActionsTest : VideoHome() {

    /** Opens the sheet of row [pos] and presses [button]; the sheet closes. */
    private fun sheet(home: VideoActivity, pos: Int, button: Int) {
        // btnMore on the row's view holder opens that row's sheet.
        row(home, pos).btnMore.performClick()
        waitUntil("sheet") { home.supportFragmentManager.fragments.any { it is VideoBottomSheetFragment } }
        val sheet = home.supportFragmentManager.fragments.filterIsInstance<VideoBottomSheetFragment>().single()
        // The title check confirms the sheet belongs to the tapped row before any button is
        // pressed.
        assertEquals(home.adapter!!.list[pos].name, sheet.requireView().findViewById<android.widget.TextView>(R.id.bottom_sheet_title).text)
        sheet.requireView().findViewById<android.view.View>(button).performClick()
        // Waiting for no sheet also proves that each button closes it.
        waitUntil("sheet closed") { home.supportFragmentManager.fragments.none { it is VideoBottomSheetFragment } }
    }

    @Test
    fun propertiesAndOnlineSubtitles() {
        // A nonzero size gives the properties dialog a real size to show.
        media("a.mp4", size = 2048)
        val home = home(1)
        sheet(home, 0, R.id.button_properties)
        val props = ShadowDialog.getLatestDialog() as PropertiesDialogVideo
        assertTrue(props.isShowing)
        // The properties list shows nine rows for this file.
        assertEquals(9, props.recyclerView!!.adapter!!.itemCount)
        sheet(home, 0, R.id.button_online_subtitles)
        // The subtitles dialog is a fragment, so it is found through the fragment manager rather
        // than ShadowDialog.
        waitUntil("subtitles dialog") { home.supportFragmentManager.fragments.any { it is OnlineSubtitlesDialog } }
    }

    @Test
    fun playlistsTickUntickAndCreate() {
        val files = (1..5).map { media("$it.mp4") }
        // a is the fifth file, 5.mp4.
        val a = files[4]
        // ten entries: the five files in Evenings (1), then in Travel (2); none in Trips (3)
        listOf("Evenings", "Travel", "Trips").forEach { dao.createPlaylist(ModelPlaylist(0, it)) }
        // Playlists 1 and 2 receive all five files, and playlist 3 stays empty.
        for (p in 1..2) files.forEach { dao.insertVideoToPlaylist(ModelPlaylistItem(0, it.id, p, "video")) }
        // The setup is checked in the database before any screen is involved.
        assertEquals(listOf(1, 2), dao.getPlaylistsOfThisVideo(a.id)!!.map { it.playlistId }.sortedBy { it })
        val home = home(5)
        // a's position is looked up, because list order comes from the stored sort.
        sheet(home, home.adapter!!.list.indexOfFirst { it.id == a.id }, R.id.button_playlists)
        val dialog = home.supportFragmentManager.fragments.filterIsInstance<PlaylistsDialogVideo>().single()
        val rv = dialog.requireView().findViewById<RecyclerView>(R.id.recycler_view_properties)
        // Waiting for position 2 ensures that all three playlist rows are bound.
        waitUntil("playlist rows") { rv.findViewHolderForAdapterPosition(2) != null }
        val boxes = (0..2).map { rv.findViewHolderForAdapterPosition(it) as VHPlaylistDialog }
            .associate { it.tvName.text.toString() to it.checkBox }
        // The ticks must mirror membership: a is in the first two playlists and not in Trips.
        assertEquals(mapOf("Evenings" to true, "Travel" to true, "Trips" to false), boxes.mapValues { it.value.isChecked })
        val box = boxes.getValue("Trips")
        // Ticking Trips adds a to playlist 3, and unticking removes it again; each step waits on
        // the DAO because the write happens later.
        box.performClick()
        waitUntil("added") { dao.getPlaylistItem(3, a.id) != null }
        box.performClick()
        waitUntil("removed") { dao.getPlaylistItem(3, a.id) == null }

        dialog.requireView().findViewById<android.view.View>(R.id.btn_create_playlist).performClick()
        // The create dialog's content view is the EditText alone.
        val create = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(create).view as EditText).setText("Holidays")
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var names: List<String?> = emptyList()
        // getPlaylists yields LiveData, which only delivers values to an active observer, and
        // observeForever provides one without a lifecycle.
        dao.getPlaylists().observeForever { l -> names = l.map { it.name } }
        waitUntil("created") { "Holidays" in names }
    }

    @Test
    fun sheetAndPlaylistsDialogOutliveRecreation() {
        val a = media("a.mp4")
        val c = Robolectric.buildActivity(VideoActivity::class.java).setup()
        // The sheet and the dialog are shown directly with the file, not through a row tap.
        VideoBottomSheetFragment(a).show(c.get().supportFragmentManager, "sheet")
        PlaylistsDialogVideo(a.id, a).show(c.get().supportFragmentManager, "playlists")
        waitUntil("shown") { c.get().supportFragmentManager.fragments.size == 2 }
        val fm = c.recreate().get().supportFragmentManager
        // After recreation, the sheet still shows a's name and the dialog still holds a's id, so
        // both keep their arguments.
        waitUntil("re-created") { fm.findFragmentByTag("sheet")?.view != null }
        assertEquals("a.mp4", fm.findFragmentByTag("sheet")!!.requireView().findViewById<android.widget.TextView>(R.id.bottom_sheet_title).text.toString())
        assertEquals(a.id, (fm.findFragmentByTag("playlists") as PlaylistsDialogVideo).videoId)
    }

    @Test
    fun recycledPlaylistRowReportsNoToggle() {
        val toggled = ArrayList<Int>()
        val adapter = PlaylistDialogVideoAdapter(object : ShouldCheckListener {
            override fun shouldCheck(playlistId: Int) = playlistId == 1
            override fun checkChanged(checked: Boolean, playlistId: Int) { toggled.add(playlistId) }
        })
        adapter.setList(arrayListOf(ModelPlaylist(1, "Evenings"), ModelPlaylist(2, "Trips")))
        // One holder is bound first to playlist 1, which the listener reports as checked, then to
        // playlist 2, which it does not. The box flips, but the test expects no checkChanged call,
        // so a rebind must not count as a user toggle.
        val holder = adapter.onCreateViewHolder(android.widget.FrameLayout(app), 0)
        adapter.onBindViewHolder(holder, 0)
        adapter.onBindViewHolder(holder, 1)
        assertEquals(emptyList<Int>(), toggled)
    }

    @Test
    fun deleteDropsTheRowOnceTheSystemAgrees() {
        media("a.mp4"); val b = media("b.mp4")
        val home = home(2)
        // b is deleted and a remains as the only row.
        sheet(home, home.adapter!!.list.indexOfFirst { it.id == b.id }, R.id.button_delete)
        grant(home, 101)
        waitUntil("row gone") { home.adapter!!.itemCount == 1 }
        assertNull(dao.getGenericFileByPath(b.path!!))
    }

    @Test
    fun renameRenamesFileAndRowOnceTheSystemAgrees() {
        val a = media("a.mp4")
        val home = home(1)
        sheet(home, 0, R.id.button_rename)
        // The name is typed without an extension, and the file becomes holiday.mp4, keeping .mp4.
        confirmLatestDialog("holiday")
        // 102 is the request code that the rename asks with.
        grant(home, 102)
        val renamed = File(dir, "holiday.mp4")
        waitUntil("renamed") { renamed.exists() && dao.getGenericFileByPath(renamed.path) != null }
        assertFalse(File(a.path!!).exists())
        // Advancing the main-looper clock by 1100 ms runs any work posted with a delay up to that
        // long, before the list is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        waitUntil("list shows it") { names(home) == listOf("holiday.mp4") }
    }

    @Test
    fun shareSendsTheFile() {
        media("a.mp4")
        val home = home(1)
        sheet(home, 0, R.id.button_share)
        assertEquals(listOf("a.mp4"), sharedStreams(home).map { it.lastPathSegment })
    }

    @Test
    fun appendAndPlayNextPlaceTheRowInTheQueue() {
        // The added values 1, 2, 3 and 0 set each file's added time, and a and b are queued below
        // with a playing.
        val a = media("a.mp4", added = 1); val b = media("b.mp4", added = 2); val c = media("c.mp4", added = 3); media("d.mp4", added = 0) // older than b
        runBlocking { dao.addQueue(listOf(a, b)); dao.setPlaying(a) }
        val home = home(4)
        val list = home.adapter!!.list
        sheet(home, list.indexOfFirst { it.id == c.id }, R.id.button_append)
        // Append puts c at the end of the queue.
        waitUntil("appended") { dao.getQueueList("video").map { it.name } == listOf("a.mp4", "b.mp4", "c.mp4") }
        sheet(home, list.indexOfFirst { it.name == "d.mp4" }, R.id.button_insert_next)
        // "Play next" puts d right after the playing a, giving a, d, b, c.
        waitUntil("next") { dao.getQueueList("video").map { it.name } == listOf("a.mp4", "d.mp4", "b.mp4", "c.mp4") }
    }

    @Test
    fun playAsAudioQueuesTheRowAndStartsVideoService() {
        val a = media("a.mp4"); val b = media("b.mp4")
        runBlocking { dao.addQueue(listOf(b)) } // an older queue, which the new one replaces
        val home = home(2)
        sheet(home, home.adapter!!.list.indexOfFirst { it.id == a.id }, R.id.button_play_as_audio)
        // The VideoService start is recorded as soon as the button is pressed.
        assertEquals(VideoService::class.java.name, shadowOf(home).nextStartedService.component!!.className)
        waitUntil("playing") { dao.getQueueList("video").singleOrNull { it.id == a.id }?.isPlaying == true }
        // The new queue holds a alone.
        assertEquals(listOf(a.id), dao.getQueueList("video").map { it.id })
    }
}
