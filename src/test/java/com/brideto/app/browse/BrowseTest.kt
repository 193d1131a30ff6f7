/*
 * Robolectric tests that build a fresh in-memory database in setUp, put files with matching rows
 * on a fake storage root, then open screens the way a user does: through the home bottom bar, menu
 * items, row clicks and popups. The helpers chain together. fromBar and next assert which activity
 * was started and build it from that intent, and page selects a ViewPager page. waitUntil polls
 * the main looper while background work finishes before each assertion.
 */
package com.brideto.app.browse

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.brideto.app.R
import com.brideto.app.core.ViewPagerAdapter
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.core.models.ModelPlaylist
import com.brideto.app.core.models.ModelPlaylistItem
import com.brideto.app.searchTab.SearchActivity
import com.brideto.app.searchTab.SearchVideosFragment
import com.brideto.app.tabFolders.FolderBrowserActivity
import com.brideto.app.tabFolders.FolderFragment
import com.brideto.app.tabFolders.FoldersAdapter
import com.brideto.app.tabFolders.FoldersActivity
import com.brideto.app.tabPlaylists.OptionBrowserActivity
import com.brideto.app.tabPlaylists.PlaylistOptionsFragment
import com.brideto.app.tabPlaylists.PlaylistsActivity
import com.brideto.app.tabVideo.VideoActivity
import com.brideto.app.tabVideo.VideoPlaylistActivity
import com.brideto.app.tabVideo.dialogs.MultiSelectPlaylistsDialogVideo
import com.brideto.app.tabVideo.viewholders.VHVideoPlaylist
import com.brideto.app.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File

/** Playlists tab, Folders tab and Search (issue 9), opened as the bottom bar and the menus open them. */
@RunWith(RobolectricTestRunner::class)
// A phone's height, so that the playlists list keeps room under the built-in lists and two banners.
@Config(qualifiers = "w411dp-h891dp")
class BrowseTest {

    private lateinit var app: Application
    private lateinit var root: File
    /**
     * A getter rather than a stored value, so every call reads the database set in setUp for the
     * current test.
     */
    private val dao get() = VionDatabase.getInstance(app).DAO

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // Replacing the singleton gives each test an empty database, and allowMainThreadQueries
        // lets helpers such as media run DAO calls directly on the test thread.
        VionDatabase.instance = Room.inMemoryDatabaseBuilder(app, VionDatabase::class.java)
            .allowMainThreadQueries().build()
        // the scan walks the root of getExternalFilesDirs, as on a device where it is the storage root
        root = File(app.getExternalFilesDirs(null)[0].path.substringBefore("Android"))
        // Points Environment's external storage at the same root, so code reading either path sees
        // the same files.
        ShadowEnvironment.setExternalStorageDirectory(root.toPath())
    }


    /** A media file on storage with its database row. */
    private fun media(folder: String, name: String, type: String = "video"): ModelGenericFile {
        val dir = File(root, folder).apply { mkdirs() }
        val f = File(dir, name).apply { writeBytes(ByteArray(16)) }
        // The row is inserted with id 0 and read back by path, so the returned model carries the
        // id the database stored.
        dao.insertNow(ModelGenericFile(0, type, name, dir.path, folder, f.path, 16L, 1000L, 1L, 1L, null, null, albumArt = null))
        return dao.getGenericFileByPath(f.path)!!
    }

    private fun playlist(name: String, vararg files: ModelGenericFile): ModelPlaylist {
        dao.createPlaylist(ModelPlaylist(0, name))
        // getPlaylists returns LiveData, so the helper observes it forever and waits until a value
        // arrives before picking the playlist by name.
        val p = dao.getPlaylists().let { ld -> var v: List<ModelPlaylist>? = null; ld.observeForever { v = it }; waitUntil("playlists") { v != null }; v!! }
            .first { it.name == name }
        // Each item records the file's type, which the per-type count and id queries in the tests
        // filter on.
        files.forEach { dao.insertVideoToPlaylist(ModelPlaylistItem(0, it.id, p.id, it.type)) }
        return p
    }

    /** The home screen's bottom bar opens [item]; returns the screen it starts. */
    private fun <T : Activity> fromBar(item: String, cls: Class<T>): T {
        // The extra pause and resume puts the home screen through onResume twice before its bar is
        // counted.
        val home = Robolectric.buildActivity(VideoActivity::class.java).setup().pause().resume().get()
        // Drains whatever the home screen started while setting up, so the next started activity
        // read later is the one the bar click opens.
        while (shadowOf(home).nextStartedActivity != null) Unit
        val bar = home.findViewById<ViewGroup>(R.id.space_nav)
        assertEquals(5, bar.childCount) // four items and the centre button, however often it resumes
        (0 until bar.childCount).map { bar.getChildAt(it) }.first { it.contentDescription == item }.performClick()
        return next(home, cls)
    }

    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        // Fails the test unless the intent targets cls; building the activity from that intent
        // hands its extras to the new screen.
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun <F> page(act: Activity, id: Int, i: Int): F {
        val pager = act.findViewById<ViewPager>(id)
        pager.currentItem = i
        // Idling lets the pager create and attach the selected page before its fragment is
        // returned.
        shadowOf(Looper.getMainLooper()).idle()
        @Suppress("UNCHECKED_CAST")
        return (pager.adapter as ViewPagerAdapter).getItem(i) as F
    }

    private fun titles(act: Activity, id: Int) =
        act.findViewById<ViewPager>(id).adapter!!.let { a -> (0 until a.count).map { a.getPageTitle(it).toString() } }

    private fun rowView(rv: RecyclerView, pos: Int): View {
        // Waits until the row is laid out, since the list's data can arrive after the activity is
        // built.
        waitUntil("row $pos") { rv.findViewHolderForAdapterPosition(pos) != null }
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    private fun <V : View> find(v: View, cls: Class<V>): V? {
        if (cls.isInstance(v)) return cls.cast(v)
        // Depth-first search that returns the first matching view in child order.
        if (v is ViewGroup) (0 until v.childCount).forEach { i -> find(v.getChildAt(i), cls)?.let { return it } }
        return null
    }

    private fun confirmLatestDialog(text: String? = null) {
        val d = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // When text is given, it goes into the dialog's first EditText before the positive button
        // is clicked.
        text?.let { find(d.window!!.decorView, EditText::class.java)!!.setText(it) }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    // ---- Playlists ----

    @Test
    fun playlistsBuiltInOptionOpensItsList() {
        media("Movies", "a.mp4")
        val fav = media("Movies", "b.mp4")
        media("Music", "s.mp3", "audio")
        // With b.mp4 marked favourite, row 1 of the video page's built-in options must list it
        // alone.
        runBlocking { dao.setFavourite(fav.id) }
        val act = fromBar("Playlists", PlaylistsActivity::class.java)
        assertEquals(listOf("Browse music", "Browse videos"), titles(act, R.id.view_pager))
        val videos = page<PlaylistOptionsFragment>(act, R.id.view_pager, 1)
        // The video page offers five built-in options.
        assertEquals(5, videos.rvBuiltinOptions.adapter!!.itemCount)

        rowView(videos.rvBuiltinOptions, 1).performClick()
        val browser = next(act, OptionBrowserActivity::class.java)
        assertEquals("Favourite videos", browser.title)
        waitUntil("favourites") { browser.videosAdapter!!.itemCount == 1 }
        assertEquals("b.mp4", browser.videosAdapter!!.list[0].name)
    }

    @Test
    fun mostPlayedOrdersByPlaysAndNotPlayedLeavesPlayedOut() {
        val once = media("Songs", "once.mp3", "audio")
        val twice = media("Songs", "twice.mp3", "audio")
        media("Songs", "never.mp3", "audio")
        // twice.mp3 gets two plays, once.mp3 gets one and never.mp3 gets none.
        listOf(once, twice, twice).forEach { dao.incrementPlayedTimes(it.path!!) }
        val act = fromBar("Playlists", PlaylistsActivity::class.java)
        val music = page<PlaylistOptionsFragment>(act, R.id.view_pager, 0)
        // Clicks one built-in option, checks that the browser screen opened, waits for n rows and
        // returns their names in order.
        val listed = { option: Int, n: Int ->
            rowView(music.rvBuiltinOptions, option).performClick()
            val b = next(act, OptionBrowserActivity::class.java)
            waitUntil("option $option") { b.videosAdapter!!.itemCount == n }
            b.videosAdapter!!.list.map { it.name }
        }
        // Option 3 orders the files by play count (2, 1, 0), and option 4 keeps only the file with
        // no plays.
        assertEquals(listOf("twice.mp3", "once.mp3", "never.mp3"), listed(3, 3))
        assertEquals(listOf("never.mp3"), listed(4, 1))
    }

    @Test
    fun createPlaylistAddsARow() {
        val act = fromBar("Playlists", PlaylistsActivity::class.java)
        val videos = page<PlaylistOptionsFragment>(act, R.id.view_pager, 1)
        videos.btnCreatePlaylist.performClick()
        // The create dialog's view is the EditText itself, and the name typed there becomes the
        // row's title.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText("Trip")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("new playlist row") { videos.playlistsAdapter!!.itemCount == 1 }
        val row = videos.rvPlaylistsMusic.findContainingViewHolder(rowView(videos.rvPlaylistsMusic, 0)) as VHVideoPlaylist
        assertEquals("Trip", row.tvName.text.toString())
        // The count text is polled, since it may be set after the row is bound.
        waitUntil("count") { row.tvCount.text.toString() == "0 videos" }
    }

    @Test
    fun playlistShowsCountAndOpensWithItsFiles() {
        val a = media("Movies", "a.mp4")
        val p = playlist("Trip", a, media("Music", "s.mp3", "audio"))
        // The playlist holds a video and an audio item, yet only the video's id comes back for
        // type "video", and the row's count below is 1.
        assertEquals(listOf(a.id), runBlocking { dao.getIdsFromPlaylist(p.id, "video") })
        val act = fromBar("Playlists", PlaylistsActivity::class.java)
        val videos = page<PlaylistOptionsFragment>(act, R.id.view_pager, 1)
        val row = videos.rvPlaylistsMusic.findContainingViewHolder(rowView(videos.rvPlaylistsMusic, 0)) as VHVideoPlaylist
        waitUntil("count") { row.tvCount.text.toString() == "1 videos" }

        // Clicking the row's root view, not one of its buttons, opens the playlist.
        row.rootView.performClick()
        val opened = next(act, VideoPlaylistActivity::class.java)
        assertEquals("Trip", opened.title)
        waitUntil("playlist files") { opened.adapter.itemCount == 1 }
        assertEquals(a.path, opened.adapter.list[0].path)
    }

    @Test
    fun playlistMoreDeletesIt() {
        playlist("Trip")
        val act = fromBar("Playlists", PlaylistsActivity::class.java)
        val videos = page<PlaylistOptionsFragment>(act, R.id.view_pager, 1)
        val row = videos.rvPlaylistsMusic.findContainingViewHolder(rowView(videos.rvPlaylistsMusic, 0)) as VHVideoPlaylist
        // The more button leads to a confirmation dialog, and confirming it removes the only
        // playlist.
        row.btnMore.performClick()
        confirmLatestDialog()
        waitUntil("playlist gone") { videos.playlistsAdapter!!.itemCount == 0 }
    }

    // ---- Folders ----

    private fun folderNames(f: FolderFragment) = f.adapter!!.list.map { it.folderName!! }.sorted()

    private fun openFolders(): Pair<FoldersActivity, FolderFragment> {
        val act = fromBar("Folders", FoldersActivity::class.java)
        assertEquals(listOf("Video", "Music"), titles(act, R.id.view_pager))
        val f = page<FolderFragment>(act, R.id.view_pager, 0)
        // the tab rescans the storage on opening ("17" starts a scan, "16" ends it); wait for the end
        val count = { a: String -> shadowOf(app).broadcastIntents.count { it.action == a } }
        // The wait holds until at least one start has been broadcast and the counts of starts and
        // ends match, which also covers a rescan started while an earlier one is still running.
        waitUntil("scan") { count("17") > 0 && count("16") == count("17") }
        return act to f
    }

    private fun folderPopup(f: FolderFragment, name: String, item: Int) {
        waitUntil("folder $name") { name in folderNames(f) }
        val pos = f.adapter!!.list.indexOfFirst { it.folderName == name }
        rowView(f.recyclerView, pos).findViewById<View>(R.id.btn_more).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's listener is called directly with the menu item, as a tap on that item would
        // call it.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
    }

    @Test
    fun foldersListEachFolderOnceAndOpenOne() {
        media("Movies", "a.mp4"); media("Movies", "b.mp4"); media("Clips", "c.mp4")
        media("Songs", "s.mp3", "audio")
        val (act, videos) = openFolders()
        // Movies holds two files but is listed once, and the audio folder Songs stays off the
        // video page.
        waitUntil("folders") { folderNames(videos) == listOf("Clips", "Movies") }

        val pos = videos.adapter!!.list.indexOfFirst { it.folderName == "Movies" }
        rowView(videos.recyclerView, pos).performClick()
        // peek reads the intent without taking it, so next() below still finds it; the Folder_Path
        // extra carries the folder's full path.
        val intent = shadowOf(act).peekNextStartedActivity()
        assertEquals(File(root, "Movies").path, intent.getStringExtra("Folder_Path"))
        val browser = next(act, FolderBrowserActivity::class.java)
        assertEquals("Movies", browser.title)
        waitUntil("folder files") { browser.videosAdapter!!.itemCount == 2 }
        val music = page<FolderFragment>(act, R.id.view_pager, 1)
        waitUntil("music folders") { folderNames(music) == listOf("Songs") }
    }

    @Test
    fun foldersPullToRefreshRescans() {
        media("Movies", "a.mp4")
        val (act, videos) = openFolders()
        // The folder is created after the tab's first scan, so only a rescan can list it.
        File(root, "New").mkdirs(); File(root, "New/n.mp4").writeBytes(ByteArray(16))
        val swipe = act.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout_music_queue)
        // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection and
        // called the way a pull would call it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        val observers = { (videos.viewLifecycleOwner.lifecycle as LifecycleRegistry).observerCount }
        val before = observers()
        repeat(2) { (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh() }
        waitUntil("rescanned folder") { folderNames(videos) == listOf("Movies", "New") }
        assertEquals(before, observers()) // each refresh swaps the folder query's observer
    }

    @Test
    fun foldersAdapterAppliesCloseListsInTurn() {
        val adapter = FoldersAdapter(app, "video")
        var rows = 0
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // rows counts inserted rows minus removed rows, so it reaches 3 only when the
            // notifications for both lists add up to the final list.
            override fun onItemRangeInserted(start: Int, n: Int) { rows += n }
            override fun onItemRangeRemoved(start: Int, n: Int) { rows -= n }
        })
        val files = (1..3).map { media("F$it", "v.mp4") }
        // The two lists are set back to back, and the second contains the first.
        adapter.changeList(ArrayList(files.take(2))); adapter.changeList(ArrayList(files))
        waitUntil("both lists") { adapter.itemCount == 3 && rows == 3 }
    }

    @Test
    fun folderPopupRenames() {
        media("Movies", "a.mp4")
        val (_, videos) = openFolders()
        folderPopup(videos, "Movies", R.id.item_rename)
        confirmLatestDialog("Films")
        waitUntil("renamed") { folderNames(videos) == listOf("Films") }
        assertTrue(File(root, "Films/a.mp4").exists())
        // Renaming moves the file on disk and updates the stored path of its single row.
        assertEquals(File(root, "Films/a.mp4").path, dao.getAllVideos()!!.single().path)
    }

    @Test
    fun folderPopupAddsAllToPlaylist() {
        media("Movies", "a.mp4"); media("Movies", "b.mp4")
        val p = playlist("Trip")
        val (act, videos) = openFolders()
        folderPopup(videos, "Movies", R.id.item_add_to_playlist)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = act.supportFragmentManager.fragments.filterIsInstance<MultiSelectPlaylistsDialogVideo>().single()
        // The dialog lists the one playlist; tapping it adds both files of the folder, so the
        // video count reaches 2.
        rowView(dialog.recyclerView!!, 0).performClick()
        waitUntil("playlist filled") { runBlocking { dao.getCountInPlaylist(p.id, "video") } == 2 }
    }

    @Test
    fun folderPopupSharesItsFiles() {
        media("Movies", "a.mp4"); media("Movies", "b.mp4")
        val (act, videos) = openFolders()
        folderPopup(videos, "Movies", R.id.item_share)
        waitUntil("chooser") { shadowOf(act).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        val send = shadowOf(act).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The chooser wraps a send intent whose EXTRA_STREAM holds one URI for each file in the
        // folder.
        assertEquals(2, send.getParcelableArrayListExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.size)
    }

    @Test
    fun folderPopupDeletes() {
        media("Movies", "a.mp4"); media("Clips", "c.mp4")
        val (_, videos) = openFolders()
        folderPopup(videos, "Movies", R.id.item_delete)
        confirmLatestDialog()
        waitUntil("deleted") { folderNames(videos) == listOf("Clips") }
        // Deleting removes the folder's directory from storage, and Clips stays listed.
        assertFalse(File(root, "Movies").exists())
    }

    // ---- Search ----

    @Test
    fun searchFiltersVideosAndAudiosAndReloadsOnBroadcast8() {
        media("Movies", "holiday.mp4"); media("Clips", "zoo.mp4"); media("Songs", "holy.mp3", "audio")
        val playlists = fromBar("Playlists", PlaylistsActivity::class.java)
        shadowOf(playlists).clickMenuItem(R.id.item_search)
        val search = next(playlists, SearchActivity::class.java)
        shadowOf(Looper.getMainLooper()).idle()
        val box = search.findViewById<Toolbar>(R.id.toolbar_search).menu.findItem(R.id.item_search).actionView as SearchView
        // "hol" matches holiday.mp4 and holy.mp3 but not zoo.mp4, and each page keeps only files
        // of its own type.
        box.setQuery("hol", false)
        assertEquals(listOf("Videos", "Audios"), titles(search, R.id.view_pager_search))
        val videos = page<SearchVideosFragment>(search, R.id.view_pager_search, 0)
        waitUntil("video matches") { videos.adapter?.list?.map { it.name } == listOf("holiday.mp4") }
        val audios = page<SearchVideosFragment>(search, R.id.view_pager_search, 1)
        waitUntil("audio matches") { audios.adapter?.list?.map { it.name } == listOf("holy.mp3") }

        val before = audios.adapter
        // Broadcast "8" makes the audio page build a new adapter; the wait checks that the new
        // adapter differs from the old one and still lists the same match.
        app.sendBroadcast(Intent("8"))
        waitUntil("reloaded") { audios.adapter !== before && audios.adapter?.list?.map { it.name } == listOf("holy.mp3") }
        assertNotSame(before, audios.adapter)
    }
}
