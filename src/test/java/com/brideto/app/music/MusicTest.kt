/*
 * Tests the music side under Robolectric with three audio files, a.mp3, b.mp3 and c.mp3, in
 * filesDir. Each file is given five minutes of duration metadata and has a matching database row.
 * Tests write the queue to the database and start CustomMusicService through startService, which
 * also makes its binder the one bindService returns. They then act through broadcasts, the main
 * looper's clock, UI clicks or direct focus callbacks. Results are read from the service's
 * currentSong and mediaPlayer, from the database rows and from MusicActivity's fragments. settle
 * and waitUntil give the IO, Room and main-thread round trips time to land.
 */
package com.brideto.app.music

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.widget.TextView
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.brideto.app.tabVideo.VideoBottomSheetFragment
import com.brideto.app.R
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.core.services.CustomMusicService
import com.brideto.app.core.services.MusicService
import com.brideto.app.core.services.MyFocusManager
import com.brideto.app.tabFolders.FolderBrowserActivity
import com.brideto.app.tabMusic.MusicActivity
import com.brideto.app.tabMusic.MusicNowPlayingFragment
import com.brideto.app.tabMusic.MusicQueueFragment
import com.brideto.app.tabPlaylists.PlaylistsActivity
import com.brideto.app.tabVideo.viewholders.VHVideo
import com.brideto.app.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MusicTest {

    private lateinit var app: Application
    private val dao get() = VionDatabase.getInstance(app).DAO
    /**
     * Sorted by name, so songs[0], songs[1] and songs[2] are a.mp3, b.mp3 and c.mp3 whatever order
     * the DAO returns them in.
     */
    private lateinit var songs: List<ModelGenericFile>

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // A fresh in-memory database for each test, so queues, favourites and play counts start
        // empty.
        VionDatabase.instance = Room.inMemoryDatabaseBuilder(app, VionDatabase::class.java)
            .allowMainThreadQueries().build()
        val dir = File(app.filesDir, "Music").apply { mkdirs() }
        for (n in listOf("a", "b", "c")) {
            val f = File(dir, "$n.mp3").apply { writeText(n) }
            // every track lasts 5 min for the renderer stand-in
            ShadowMediaMetadataRetriever.addMetadata(f.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "300000")
            // The stored duration of 300000 matches the metadata just set for the file.
            dao.insertNow(
                ModelGenericFile(0, "audio", "$n.mp3", dir.path, "Music", f.path, 1L, 300000L,
                    1L, 1L, null, null, albumArt = null)
            )
        }
        songs = dao.getAllAudios()!!.sortedBy { it.name }
    }

    /**
     * Passed to idleFor to move the main looper's clock one second past the 300-second track
     * length.
     */
    private val trackEnd = Duration.ofSeconds(301)


    /** Lets the service's database round trip (IO thread, Room, main thread) land. */
    private fun settle() = repeat(25) {
        // Twenty-five rounds of idling with 20 ms sleeps, so work that lands on the main thread
        // late still runs before the caller checks.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }

    /**
     * Reads a fresh row from the database on every call, and throws if the id has no row.
     */
    private fun row(id: Int) = runBlocking { dao.getById(id)!! }

    /** The queue a..c with [playing] marked, as an audio row tap leaves it. */
    private fun queue(playing: Int) = runBlocking {
        // The whole of songs is queued, and the playing mark is set after the queue is written.
        dao.addQueue(songs)
        dao.setPlaying(songs[playing])
    }

    /** Starts the service the way startService does and lets the activities bind to it. */
    private fun startService(): CustomMusicService {
        // Built without an intent. startCommand(0, 1) delivers flags 0 and start id 1.
        val controller: ServiceController<CustomMusicService> =
            Robolectric.buildService(CustomMusicService::class.java).create().startCommand(0, 1)
        val service = controller.get()
        // Activities built after this call get this service's binder when they bind to
        // CustomMusicService.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, CustomMusicService::class.java), service.onBind(Intent()))
        return service
    }

    /**
     * Null while the service has no current song.
     */
    private fun playing(service: CustomMusicService) = service.currentSong?.value?.id

    private fun waitPlaying(service: CustomMusicService, song: ModelGenericFile) =
        waitUntil("${song.name} playing") {
            // Requires both the right song and an active player, because the current song can
            // change before playback starts.
            playing(service) == song.id && service.mediaPlayer?.isPlaying == true
        }

    /**
     * Throws if MusicActivity holds no MusicNowPlayingFragment.
     */
    private fun nowPlaying(activity: MusicActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<MusicNowPlayingFragment>().first()

    @Test
    fun audioRowTap_startsServiceThatPlaysIt_andMusicActivityShowsIt() {
        // Opens the folder browser on the Music folder with type "audio", so its rows are the
        // three songs.
        val browser = Robolectric.buildActivity(FolderBrowserActivity::class.java,
            Intent(app, FolderBrowserActivity::class.java)
                .putExtra("Folder_Path", songs[0].folderPath)
                .putExtra("Folder_Name", "Music")
                .putExtra("type", "audio")).setup().get()
        val list = browser.findViewById<RecyclerView>(R.id.recycler_view_folder_browser)
        // Measuring and laying out inside the wait lets rows appear once the adapter gets its
        // data. A holder at position 2 means all three rows are bound.
        waitUntil("rows listed") {
            list.measure(0, 0); list.layout(0, 0, 1000, 2000)
            list.findViewHolderForAdapterPosition(2) != null
        }
        // The row is found by its text, so the test does not depend on the browser's row order.
        val tapped = (0..2).map { list.findViewHolderForAdapterPosition(it) as VHVideo }
            .first { it.tvName.text == "b.mp3" }
        tapped.rootView.performClick()

        // Peeking does not consume the recorded activity, so nextStartedActivity below still
        // returns it.
        waitUntil("music activity started") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(CustomMusicService::class.java.name,
            shadowOf(app).nextStartedService.component!!.className)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MusicActivity::class.java.name, started.component!!.className)
        // The tap must queue all three songs. Only the set of ids is compared, not their order.
        assertEquals(songs.map { it.id }.toSet(), dao.getQueueList("audio").map { it.id }.toSet())

        // Robolectric only records the start request, so the test builds the service itself.
        val service = startService()
        waitPlaying(service, songs[1])
        // the play is counted once
        waitUntil("play counted") { row(songs[1].id).timesPlayed == 1 }

        // Launched with the intent the tap recorded, so the activity gets the same extras the app
        // sent.
        val activity = Robolectric.buildActivity(MusicActivity::class.java, started).setup().get()
        val page = nowPlaying(activity)
        waitUntil("now playing shows b") { page.tvName.text == "b.mp3" }
        // A duration of 300000 ms must show as "5:00", and the seek bar's maximum must equal the
        // duration in milliseconds.
        assertEquals("5:00", page.tvTotal.text.toString())
        assertEquals(300000, page.seekBar.max)
    }

    @Test
    fun nextAndPrevious_moveThroughTheQueue_andStopAtItsEnds() {
        queue(0)
        val service = startService()
        waitPlaying(service, songs[0])

        // Three "5555" broadcasts move from a through b to c. The third leaves c playing, and
        // settle gives it time to act before the check.
        app.sendBroadcast(Intent("5555"))
        waitPlaying(service, songs[1])
        app.sendBroadcast(Intent("5555"))
        waitPlaying(service, songs[2])
        app.sendBroadcast(Intent("5555"))
        settle()
        assertEquals(songs[2].id, playing(service))

        app.sendBroadcast(Intent("444"))
        waitPlaying(service, songs[1])
        // The database's playing mark must follow the service, so exactly one queue row is marked
        // and it is b.
        assertEquals(songs[1].id, dao.getQueueList("audio").single { it.isPlaying }.id)
        app.sendBroadcast(Intent("444"))
        waitPlaying(service, songs[0])
        app.sendBroadcast(Intent("444"))
        settle()
        assertEquals(songs[0].id, playing(service))
    }

    @Test
    fun trackEnd_followsTheRepeatMode() {
        queue(0)
        val service = startService()
        waitPlaying(service, songs[0])
        val looper = shadowOf(Looper.getMainLooper())

        // 1: repeat all goes on to the next track
        VionUtils.storeRepeat(app, 1)
        // Idling past the track end lets the end-of-track handling run under repeat mode 1.
        looper.idleFor(trackEnd)
        waitPlaying(service, songs[1])

        // 2: repeat one plays the same track again from its start
        VionUtils.storeRepeat(app, 2)
        looper.idleFor(trackEnd)
        waitPlaying(service, songs[1])
        // A position below 300000 shows that b restarted rather than stayed at its end.
        assertTrue(service.mediaPlayer!!.time < 300000)

        // 4: repeat off stops at the start of the track
        VionUtils.storeRepeat(app, 4)
        looper.idleFor(trackEnd)
        waitUntil("stopped") { service.mediaPlayer?.isPlaying == false }
        // The player must be stopped with its position at 0, and the current song must still be b.
        assertEquals(0L, service.mediaPlayer!!.time)
        assertEquals(songs[1].id, playing(service))

        // 3: shuffle picks a random track of the queue (maybe the same one, which plays again)
        VionUtils.storeRepeat(app, 3)
        // Shuffle can draw b again, so the loop retries. The post-increment check admits at most
        // ten rounds, for tries 0 to 9.
        var tries = 0
        // Each round sends "111", waits for b to play, and then runs the clock past its end.
        while (playing(service) == songs[1].id && tries++ < 10) {
            app.sendBroadcast(Intent("111"))
            waitPlaying(service, songs[1])
            looper.idleFor(trackEnd)
            settle()
        }
        // If every round drew b, this wait fails the test.
        waitUntil("another track playing") {
            playing(service) != songs[1].id && service.mediaPlayer?.isPlaying == true
        }
    }

    @Test
    fun repeatButton_cyclesOneFourThreeTwo() {
        queue(0)
        VionUtils.storeRepeat(app, 1)
        startService()
        // Repeat is preset to 1, and the clicks below are made only after the page is bound to the
        // service.
        val activity = Robolectric.buildActivity(MusicActivity::class.java).setup().get()
        val page = nowPlaying(activity)
        waitUntil("bound") { page.musicService != null }
        // Starting from 1, four clicks must step through 4, 3, 2 and back to 1.
        val seen = (1..4).map { page.btnShuffle.performClick(); VionUtils.getRepeat(app) }
        assertEquals(listOf(4, 3, 2, 1), seen)
    }

    @Test
    fun leavingAndReturning_keepsOneSetOfObservers() {
        queue(0)
        startService()
        val controller = Robolectric.buildActivity(MusicActivity::class.java).setup()
        val page = nowPlaying(controller.get())
        waitUntil("bound") { page.musicService != null }
        // Counts the observers on the fragment's view lifecycle, which stay registered as long as
        // that view lives.
        val observers = { (page.viewLifecycleOwner.lifecycle as LifecycleRegistry).observerCount }
        val before = observers()
        // Two full leave-and-return cycles must not change the count, so whatever is registered on
        // return must replace, not add to, the earlier observers.
        repeat(2) { controller.pause().stop().start().resume(); settle() }
        assertEquals(before, observers())
    }

    @Test
    fun queuePage_rowTapPlaysIt_andShowsNowPlaying() {
        queue(0)
        val service = startService()
        waitPlaying(service, songs[0])
        val activity = Robolectric.buildActivity(MusicActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.view_pager_music)
        // The list button must switch the pager to page 1, the queue page.
        activity.findViewById<android.view.View>(R.id.btn_list).performClick()
        waitUntil("queue page shown") { pager.currentItem == 1 }

        // The first MusicQueueFragment the fragment manager holds.
        val queuePage = activity.supportFragmentManager.fragments.filterIsInstance<MusicQueueFragment>().first()
        val list = queuePage.recyclerView
        waitUntil("queue listed") {
            list.measure(0, 0); list.layout(0, 0, 1000, 2000)
            list.findViewHolderForAdapterPosition(2) != null
        }
        // pulling down reads the queue again and the spinner ends
        val swipe = queuePage.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout_music_queue)
        // The spinner is set by hand, and the listener is fetched from the private mListener field
        // by reflection and called directly. The wait passes once the refresh clears the spinner.
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil("refresh ended") { !swipe.isRefreshing }
        // a row's "more" opens the row's sheet
        (list.findViewHolderForAdapterPosition(1) as VHVideo).btnMore.performClick()
        waitUntil("sheet of b") {
            activity.supportFragmentManager.fragments.filterIsInstance<VideoBottomSheetFragment>().singleOrNull()
                ?.view?.findViewById<TextView>(R.id.bottom_sheet_title)?.text == "b.mp3"
        }

        (list.findViewHolderForAdapterPosition(2) as VHVideo).rootView.performClick()

        // Tapping row 2 must make c play and return the pager to the now-playing page 0.
        waitPlaying(service, songs[2])
        waitUntil("now playing page shown") { pager.currentItem == 0 }
        waitUntil("now playing shows c") { nowPlaying(activity).tvName.text == "c.mp3" }
    }

    @Test
    fun emptyQueue_leavesForPlaylists() {
        // The service starts with nothing queued.
        startService()
        val activity = Robolectric.buildActivity(MusicActivity::class.java).setup().get()
        // With an empty queue the activity must finish and start PlaylistsActivity.
        waitUntil("activity finished") { activity.isFinishing }
        assertEquals(PlaylistsActivity::class.java.name,
            shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun favouriteButton_togglesTheCurrentSong() {
        // Queues all three songs with b marked as playing.
        queue(1)
        val service = startService()
        waitPlaying(service, songs[1])
        val activity = Robolectric.buildActivity(MusicActivity::class.java).setup().get()
        val page = nowPlaying(activity)
        // Waits until the page knows the current song, so the click has a song to act on.
        waitUntil("current song known") { page.currentId == songs[1].id }

        // Each click must flip the row's isFavourite flag. The icon is checked through the
        // resource id its drawable was created from.
        page.btnFavourite.performClick()
        waitUntil("favourite") { row(songs[1].id).isFavourite }
        waitUntil("favourite icon") {
            shadowOf(page.btnFavourite.drawable).createdFromResId == R.drawable.ic_favorite
        }
        page.btnFavourite.performClick()
        waitUntil("not favourite") { !row(songs[1].id).isFavourite }
    }

    @Test
    fun transientFocusLoss_pausesUntilTheGain_andAnEmptyShuffleIsQuiet() {
        val audio = app.getSystemService(AudioManager::class.java)
        // Requests focus and then gives it up, which must leave an abandoned focus request
        // recorded.
        MyFocusManager().apply { play(app, audio, MyFocusManager.OnFocusListener()); abandon(app, audio) }
        assertNotNull(shadowOf(audio).lastAbandonedAudioFocusRequest)

        // MusicService, its queue empty
        val music = Robolectric.buildService(MusicService::class.java).create().startCommand(0, 1)
        // This player is kept so that its playWhenReady can be read after the focus changes below.
        val exo = music.get().exoPlayer!!
        // Waits for the queue value to be read, so the shuffle below acts on a loaded but empty
        // queue.
        waitUntil("queue read") { music.get().queue?.value != null }
        var crash: Throwable? = null
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Swaps in a default handler that records any uncaught exception from the shuffle's
        // threads. The original handler is restored before the assertion, so a failure does not
        // leave the swap in place.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        music.get().selectShuffled()
        settle()
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertNull(crash)
        // Broadcast "111" with an empty queue must also pass without error.
        app.sendBroadcast(Intent("111"))
        settle()
        // A transient focus loss must clear playWhenReady, and a gain must set it again.
        music.get().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        settle()
        assertFalse(exo.playWhenReady)
        music.get().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        settle()
        assertTrue(exo.playWhenReady)
        // The MusicService is destroyed before CustomMusicService is started, so the two services
        // never run at the same time.
        music.destroy()

        queue(0)
        val service = startService()
        waitPlaying(service, songs[0])
        // CustomMusicService must pause its player on a transient loss and resume the same song on
        // a gain.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        waitUntil("paused") { service.mediaPlayer?.isPlaying == false }
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        waitPlaying(service, songs[0])
        // Calls onDestroy directly on the service, since it has no controller to destroy it at the
        // end of the test.
        service.onDestroy()
    }
}
