/*
 * Tests multi-select on the video home screen, building on VideoHome's in-memory database, media
 * files and row helpers. homeOf fixes a name-ascending sort and makes n files a.mp4, b.mp4 and so
 * on, so row positions follow the letters. Each test long-presses a row to enter select mode and
 * taps more rows. It then reads the count, uses the options popup, or presses delete, share or
 * add-to-playlist on the select bar. Deletion only completes after grant answers the system's
 * consent request.
 */
package com.brideto.app.tabVideo

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.R
import com.brideto.app.core.models.ModelPlaylist
import com.brideto.app.tabVideo.dialogs.MultiSelectPlaylistsDialogVideo
import com.brideto.app.tabVideo.dialogs.MultiSelectPlaylistListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

/** Multi-select on the home screen (issue 4): long press, the select bar and its actions. */
@RunWith(RobolectricTestRunner::class)
class MultiSelectTest : VideoHome() {

    /**
     * tv_count shows how many rows are selected, as text.
     */
    private fun count(home: VideoActivity) = home.findViewById<TextView>(R.id.tv_count).text.toString()

    private fun pick(home: VideoActivity, item: Int) {
        // The popup is opened by the button, but its listener is called directly with the menu
        // item, because the shadow popup cannot be tapped.
        home.findViewById<View>(R.id.btn_options).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
    }

    /** The home screen with [n] rows a.mp4, b.mp4, ... in name order. */
    private fun homeOf(n: Int): VideoActivity {
        // Sort 2 with style 1 is the same name-ascending setting the list test uses; without it,
        // row order would not follow the letters.
        com.brideto.app.core.VionUtils.storeSort(app, 2); com.brideto.app.core.VionUtils.storeSortStyle(app, 1)
        (0 until n).forEach { media("${'a' + it}.mp4") }
        // home returns only once the adapter holds n rows.
        return home(n)
    }

    @Test
    fun longPressSelectsAndPopupSelectsAboveBelowAll() {
        val home = homeOf(4)
        assertEquals(View.GONE, selectBar(home).visibility)
        // A long press on row 1 enters select mode with that row selected.
        row(home, 1).rootView.performLongClick()
        assertEquals(View.VISIBLE, selectBar(home).visibility)
        assertEquals("1", count(home))
        // In select mode a plain tap adds the row to the selection instead of playing it.
        row(home, 2).rootView.performClick()
        assertEquals("2", count(home))
        // With rows 1 and 2 selected, "select below" adds row 3 (count 3), and "select above" then
        // adds row 0 (count 4).
        pick(home, R.id.item_select_below)
        assertEquals("3", count(home))
        pick(home, R.id.item_select_above)
        assertEquals("4", count(home))
        // Cancel leaves select mode, so the later long press on row 0 starts a new selection of
        // one, which "select all" grows to 4.
        home.findViewById<View>(R.id.btn_cancel).performClick()
        assertEquals(View.GONE, selectBar(home).visibility)
        row(home, 0).rootView.performLongClick()
        pick(home, R.id.item_select_all)
        assertEquals("4", count(home))
    }

    @Test
    fun deleteSelectedOnceTheSystemAgrees() {
        val home = homeOf(3)
        row(home, 0).rootView.performLongClick()
        row(home, 2).rootView.performClick()
        home.findViewById<View>(R.id.btn_delete).performClick()
        // The bar hides as soon as delete is pressed, before the system has agreed.
        assertEquals(View.GONE, selectBar(home).visibility)
        // 101 is the request code that the delete asks with.
        grant(home, 101)
        waitUntil("rows gone") { home.adapter!!.itemCount == 1 }
        // Of a, b and c, rows 0 and 2 were selected, so only b.mp4 remains.
        assertEquals(listOf("b.mp4"), names(home))
        assertNull(dao.getGenericFileByPath(java.io.File(dir, "a.mp4").path))
    }

    @Test
    fun shareSelected() {
        val home = homeOf(3)
        row(home, 0).rootView.performLongClick()
        row(home, 1).rootView.performClick()
        home.findViewById<View>(R.id.btn_share).performClick()
        // The chooser carries both selected files, in list order.
        assertEquals(listOf("a.mp4", "b.mp4"), sharedStreams(home).map { it.lastPathSegment })
    }

    @Test
    fun addSelectedToPlaylist() {
        // In the fresh database this playlist gets id 1, which the lookups below use.
        dao.createPlaylist(ModelPlaylist(0, "Trips"))
        val home = homeOf(3)
        row(home, 0).rootView.performLongClick()
        row(home, 2).rootView.performClick()
        home.findViewById<View>(R.id.btn_add_to_playlist).performClick()
        waitUntil("dialog") { home.supportFragmentManager.fragments.any { it is MultiSelectPlaylistsDialogVideo } }
        val dialog = home.supportFragmentManager.fragments.filterIsInstance<MultiSelectPlaylistsDialogVideo>().single()
        val rv = dialog.requireView().findViewById<RecyclerView>(R.id.recycler_view_properties)
        // The playlist row only appears after the dialog has loaded the playlists.
        waitUntil("playlist row") { rv.findViewHolderForAdapterPosition(0) != null }
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // a and c were selected, so their ids must end up in playlist 1 and b's must not.
        val ids = home.adapter!!.list.filter { it.name != "b.mp4" }.map { it.id }
        waitUntil("added") { ids.all { dao.getPlaylistItem(1, it) != null } }
        assertNull(dao.getPlaylistItem(1, home.adapter!!.list.first { it.name == "b.mp4" }.id))
    }

    @Test
    fun playlistsDialogOutlivesRecreation() {
        val c = org.robolectric.Robolectric.buildActivity(VideoActivity::class.java).setup()
        MultiSelectPlaylistsDialogVideo(object : MultiSelectPlaylistListener {
            override fun addToPlaylist(playlistId: Int) {}
        }).show(c.get().supportFragmentManager, "playlists")
        waitUntil("shown") { c.get().supportFragmentManager.findFragmentByTag("playlists") != null }
        // The check passes once the fragment restored under the same tag has its view again after
        // recreation.
        val fm = c.recreate().get().supportFragmentManager
        waitUntil("re-created") { fm.findFragmentByTag("playlists")?.view != null }
    }
}
