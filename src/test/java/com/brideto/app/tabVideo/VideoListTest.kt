/*
 * Checks the video home screen's list: stored sort order, reloads on broadcasts, receiver
 * lifecycle, the sort dialog, the list/grid switch, pull-to-refresh, menu navigation, row taps and
 * the banner. Each test writes files and database rows through VideoHome, then home(n) starts
 * VideoActivity and waits for n rows. Started activities and services are read back from
 * Robolectric's shadow of the activity, which records intents instead of launching them.
 */
package com.brideto.app.tabVideo

import android.content.Intent
import android.view.ViewGroup
import android.widget.RadioGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brideto.app.R
import com.brideto.app.core.SortDialog
import com.brideto.app.core.VionUtils
import com.brideto.app.core.services.CustomMusicService
import com.brideto.app.privateFolder.PrivateAuthenticateActivity
import com.brideto.app.searchTab.SearchActivity
import com.brideto.app.tabMusic.MusicActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/** The home screen's list (issue 4): sort, list/grid, refresh, menu, row taps. */
@RunWith(RobolectricTestRunner::class)
class VideoListTest : VideoHome() {

    @Test
    fun listFollowsStoredSortAndReloadsOnBroadcasts() {
        VionUtils.storeSort(app, 2); VionUtils.storeSortStyle(app, 1) // name, ascending
        // The files are inserted out of name order, so the sorted list differs from insertion
        // order.
        media("b.mp4"); media("c.mkv"); media("a.avi")
        val home = home(3)
        assertEquals(listOf("a.avi", "b.mp4", "c.mkv"), names(home))
        // Each round adds one file, sends one action and waits for 4, 5, then 6 rows, so each
        // action alone must trigger a reload.
        listOf("8", "16", "18").forEachIndexed { i, action ->
            media("0$i.mp4")
            app.sendBroadcast(Intent(action))
            waitUntil("reload on $action") { home.adapter!!.itemCount == 4 + i }
        }
        // "00.mp4" sorts before "a.avi" by name, so it comes first after the reloads.
        assertEquals("00.mp4", names(home)[0])
    }

    @Test
    fun pauseAndResumeKeepOneReceiverWhichStopDrops() {
        // A pause and resume must leave exactly one registered receiver, not two.
        val c = org.robolectric.Robolectric.buildActivity(VideoActivity::class.java).setup().pause().resume()
        assertEquals(1, shadowOf(app).getReceiversForIntent(Intent("18")).size)
        c.pause().stop()
        // Stopping the activity unregisters the receiver entirely.
        assertTrue(shadowOf(app).getReceiversForIntent(Intent("18")).isEmpty())
    }

    @Test
    fun sortDialogReordersTheList() {
        // The sizes 30, 10 and 20 make size-ascending order b, c, a, which differs from name
        // order.
        media("a.mp4", size = 30); media("b.mp4", size = 10); media("c.mp4", size = 20)
        val home = home(3)
        home.onOptionsItemSelected(RoboMenuItem(R.id.item_sort))
        val dialog = ShadowDialog.getLatestDialog() as SortDialog
        dialog.findViewById<RadioGroup>(R.id.radio_group_sort).check(R.id.rb_by_size)
        dialog.findViewById<RadioGroup>(R.id.radio_group_sortstyle).check(R.id.rb_by_ascending)
        // The dialog's refresh button applies the chosen sort and style.
        dialog.findViewById<android.view.View>(R.id.btn_refresh_lists).performClick()
        waitUntil("sorted by size") { names(home) == listOf("b.mp4", "c.mp4", "a.mp4") }
    }

    @Test
    fun gridToggleAndPullToRefresh() {
        media("a.mp4")
        val home = home(1)
        val rv = home.findViewById<RecyclerView>(R.id.recycler_view)
        assertFalse(rv.layoutManager is GridLayoutManager)
        home.onOptionsItemSelected(RoboMenuItem(R.id.item_grid_list))
        assertTrue(rv.layoutManager is GridLayoutManager)
        // After the switch to grid, the stored list type reads false.
        assertFalse(VionUtils.getListType(app))
        // Grid rows bind ivRound to the iv_logo view.
        assertEquals(R.id.iv_logo, row(home, 0).ivRound.id)

        media("b.mp4")
        val swipe = home.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        // The refresh listener is a private field of SwipeRefreshLayout, so reflection fetches it
        // and calls it the way a swipe would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil("refreshed") { home.adapter!!.itemCount == 2 }
        // The spinner must be off again once the reload is done.
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun menuOpensSearchPrivateFolderAndPlayer() {
        val home = home(0)
        mapOf(R.id.item_search to SearchActivity::class.java, R.id.item_secure_folder to PrivateAuthenticateActivity::class.java,
            R.id.item_return to VlcPlayerActivity::class.java).forEach { (item, screen) ->
            home.onOptionsItemSelected(RoboMenuItem(item))
            // nextStartedActivity removes each intent it returns, so each check sees the one its
            // own menu item started.
            assertEquals(screen.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun tapOnVideoMakesTheListTheQueueAndOpensVlcPlayer() {
        media("a.mp4"); media("b.mp4")
        val home = home(2)
        // The tapped item is captured before the tap, so the queue can be checked against its id.
        val tapped = home.adapter!!.list[1]
        row(home, 1).rootView.performClick()
        waitUntil("player") { shadowOf(home).peekNextStartedActivity() != null }
        assertEquals(VlcPlayerActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        val queue = dao.getQueueList("video")
        assertEquals(2, queue.size)
        // The whole list of two becomes the queue, with only the tapped row marked playing.
        assertEquals(listOf(tapped.id), queue.filter { it.isPlaying }.map { it.id })
    }

    @Test
    fun tapOnAudioStartsMusicServiceAndMusicScreen() {
        val song = media("s.mp3", type = "audio")
        val home = home(0)
        // home(0) lists no rows even though the audio file exists, so the song is put into the
        // adapter directly.
        home.adapter!!.changeList(arrayListOf(song))
        waitUntil("audio row") { home.adapter!!.itemCount == 1 }
        row(home, 0).rootView.performClick()
        waitUntil("music") { shadowOf(home).peekNextStartedActivity() != null }
        assertEquals(MusicActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertEquals(CustomMusicService::class.java.name, shadowOf(home).nextStartedService.component!!.className)
        // The audio queue holds just the song, and it is marked playing.
        assertTrue(dao.getQueueList("audio").single().isPlaying)
    }

    @Test
    fun bannerShowsUntilActivated() {
        media("a.mp4")
        // The banner container has one child until yearly activation is stored; a home screen
        // started after that has none.
        assertEquals(1, home(1).findViewById<ViewGroup>(R.id.container).childCount)
        Prefs.putActivationYearly(app, true)
        assertEquals(0, home(1).findViewById<ViewGroup>(R.id.container).childCount)
    }
}
