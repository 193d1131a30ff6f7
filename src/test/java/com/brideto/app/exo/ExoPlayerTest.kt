/*
 * Tests VideoService's ExoPlayer under Robolectric. Every test builds a fresh in-memory database
 * with rows for the two files. The service is then either started directly through startService or
 * reached from a UI entry point. Tests drive it through notification actions, broadcasts, the
 * bound player screen or direct calls. They check the current media item's path and playWhenReady,
 * the posted notification, the database rows and shadow state. The service hands work to IO
 * coroutines and the main looper, so the tests alternate idling the looper with short sleeps.
 * @After destroys the service and drains the looper before the next setup runs.
 */
package com.brideto.app.exo

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Environment
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import com.brideto.app.R
import com.brideto.app.core.SpeedDialog
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.AudioTrackModel
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.core.services.VideoService
import com.brideto.app.tabVideo.VideoBottomSheetFragment
import com.brideto.app.tabVideo.VideoPlayerActivity
import com.brideto.app.tabVideo.fragments.AudioTracksFrag
import com.brideto.app.waitUntil
import com.google.android.exoplayer2.ui.PlayerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The ExoPlayer path: a row's "play as audio" starts VideoService, whose notification and player
 * screen (VideoPlayerActivity, bound to it) drive the same player. Two videos a.mp4 and b.mp4 on storage.
 */
@RunWith(RobolectricTestRunner::class)
class ExoPlayerTest {
    private lateinit var app: Application
    private lateinit var videos: List<ModelGenericFile>
    private lateinit var service: VideoService
    private var controller: ServiceController<VideoService>? = null
    /**
     * Set only by openPlayer. closingThePlayerScreenUnbindsIt uses it to drive the activity
     * through to destroy.
     */
    private var screen: ActivityController<VideoPlayerActivity>? = null
    private val dao get() = VionDatabase.getInstance(app).DAO
    /**
     * Throws if the service has not created its player yet, so it is read only after startService.
     */
    private val player get() = service.exoPlayer!!

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // A fresh in-memory database for each test, so queue rows and play counts do not carry
        // over.
        VionDatabase.instance = Room.inMemoryDatabaseBuilder(app, VionDatabase::class.java)
            .allowMainThreadQueries().build()
        val movies = File(Environment.getExternalStorageDirectory(), "Movies").apply { mkdirs() }
        // The rows are read back by path so that videos holds the ids the database assigned. Index
        // 0 is a.mp4 and index 1 is b.mp4.
        videos = listOf("a", "b").map { n ->
            val f = File(movies, "$n.mp4").apply { writeText(n) }
            // Both rows get a duration of 60000 and a size and dates of 1.
            dao.insertNow(ModelGenericFile(0, "video", "$n.mp4", movies.path, "Movies", f.path, 1L, 60000L,
                1L, 1L, null, null, albumArt = null))
            dao.getGenericFileByPath(f.path)!!
        }
    }


    /** Lets the service's database work finish when nothing visible is expected to change. */
    private fun settle() = repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30) }

    /**
     * Null when there is no current item or it has no playback properties. Otherwise it is the URI
     * path that the tests compare with a row's path.
     */
    private fun playingPath() = player.currentMediaItem?.playbackProperties?.uri?.path

    /** The system's part: the service that the app asked for is created and started. */
    private fun startService(intent: Intent): VideoService {
        // Checks that the intent targets VideoService before building the service. startCommand(0,
        // 1) delivers it with flags 0 and start id 1.
        assertEquals(VideoService::class.java.name, intent.component!!.className)
        controller = Robolectric.buildService(VideoService::class.java, intent).create().startCommand(0, 1)
        service = controller!!.get()
        return service
    }

    /**
     * The service ends with its test, and the notification thumbnails that it asked for (an IO
     * coroutine each, delivered on the main looper) land before the test ends: delivered in the
     * next test's setup, they would find no application and end the test run.
     */
    @After
    fun endService() {
        // Destroys the service only if this test started one.
        controller?.destroy()
        // The loop ends only after ten passes in a row have found the main looper idle. Any new
        // task resets the count: idle, idle, busy gives 1, 2, then 0.
        var quiet = 0
        while (quiet < 10) {
            quiet = if (shadowOf(Looper.getMainLooper()).isIdle) quiet + 1 else 0
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun playFromQueue(playing: Int) {
        // The queue and its playing flag are written before the service starts, so the service
        // finds them when it starts.
        runBlocking { dao.addQueue(videos); dao.setPlaying(videos[playing]) }
        startService(Intent(app, VideoService::class.java))
        // Waits for both the right item and playWhenReady, because the item can be loaded before
        // playback is asked for.
        waitUntil("${videos[playing].name} loaded") { playingPath() == videos[playing].path && player.playWhenReady }
    }

    private fun notification(): Notification {
        // Polls for the notification posted under id 2 and returns it once it exists.
        waitUntil("notification") { shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2) != null }
        return shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2)
    }

    private fun tap(n: Notification, title: String) {
        // Looks up the action by its title, so a missing title throws NoSuchElementException.
        // send() fires the PendingIntent, and idling the looper lets its delivery run.
        n.actions.first { it.title == title }.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun playAsAudioStartsTheServiceWhichPlaysTheRow() {
        // A plain AppCompatActivity is enough to host the bottom sheet.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        VideoBottomSheetFragment(videos[1]).show(host.supportFragmentManager, "sheet")
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = host.supportFragmentManager.findFragmentByTag("sheet") as Fragment
        sheet.requireView().findViewById<View>(R.id.button_play_as_audio).performClick()
        // The click writes a one-row queue marked as playing. The service is only requested at
        // this point, and Robolectric records that request instead of starting the service.
        waitUntil("row queued and playing") { dao.getQueueList("video").any { it.isPlaying } }
        assertEquals(listOf("b.mp4"), dao.getQueueList("video").map { it.name })

        // The recorded intent is the one the app asked for, and startService checks that it names
        // VideoService.
        startService(shadowOf(app).nextStartedService)
        waitUntil("b.mp4 loaded") { playingPath() == videos[1].path }
        assertTrue(player.playWhenReady)
        assertEquals("b.mp4", service.currentGenericFile?.value?.name)
    }

    @Test
    fun notificationActionsDriveThePlayer() {
        // Background play is switched on before the service starts.
        VionUtils.setBackgroundPlay(app, true)
        playFromQueue(0)
        val n = notification()
        // The notification carries four actions in this order, and its title is the playing file's
        // name.
        assertEquals(listOf("Previous", "Pause", "Next", "Close"), n.actions.map { it.title.toString() })
        assertEquals("a.mp4", n.extras.getString(Notification.EXTRA_TITLE))

        settle() // the player's later events post their notifications before the pause posts its own
        tap(n, "Pause")
        assertFalse(player.playWhenReady)
        // After a pause, the second action's title must change to "Play".
        waitUntil("paused notification") { notification().actions[1].title == "Play" }
        tap(notification(), "Play")
        assertTrue(player.playWhenReady)

        tap(notification(), "Next")
        waitUntil("b.mp4 loaded") { playingPath() == videos[1].path }
        tap(notification(), "Previous")
        waitUntil("a.mp4 loaded") { playingPath() == videos[0].path }

        settle()
        tap(notification(), "Close")
        // Close must both stop the service from within and remove every notification.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    private fun openPlayer(): VideoPlayerActivity {
        playFromQueue(0)
        // Makes bindService calls for VideoService hand back the running service's binder, so the
        // activity connects to this same service instead of a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, VideoService::class.java), service.onBind(Intent()))
        screen = Robolectric.buildActivity(VideoPlayerActivity::class.java, Intent(app, VideoPlayerActivity::class.java)).setup()
        val a = screen!!.get()
        // Checks identity: the screen's PlayerView must use the service's own player instance.
        waitUntil("player bound") { a.findViewById<PlayerView>(R.id.player_view).player === player }
        return a
    }

    /**
     * Idles the main looper after the click so that the handlers the click posts run before the
     * next check.
     */
    private fun VideoPlayerActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun playerScreenControls() {
        val a = openPlayer()
        assertEquals("a.mp4", a.findViewById<TextView>(R.id.tv_name).text.toString())

        a.click(R.id.btn_next)
        waitUntil("b.mp4 shown") { a.findViewById<TextView>(R.id.tv_name).text.toString() == "b.mp4" }
        assertEquals(videos[1].path, playingPath())

        a.click(R.id.btn_lock)
        // Lock mode must turn off the player's controller and show the unlock button, which brings
        // the controller back.
        assertEquals(VideoPlayerActivity.ControlMode.modeLocked, a.controlMode)
        assertFalse(a.findViewById<PlayerView>(R.id.player_view).useController)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btn_unlock).visibility)
        a.click(R.id.btn_unlock)
        assertTrue(a.findViewById<PlayerView>(R.id.player_view).useController)

        // Night mode must show the cover view and mark the button as activated.
        a.click(R.id.btn_night)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.player_night_cover).visibility)
        assertTrue(a.findViewById<ImageView>(R.id.btn_night).isActivated)

        a.click(R.id.btn_ab_repeat)
        // The AB-repeat button must set the service's abRepeat value to true.
        assertTrue(service.abRepeat.value!!)

        a.click(R.id.btn_speed)
        // The speed button must open a SpeedDialog.
        assertTrue(ShadowDialog.getLatestDialog() is SpeedDialog)
    }

    @Test
    fun closingThePlayerScreenUnbindsIt() {
        openPlayer()
        // Takes the activity all the way to destroy, after which no service connection may stay
        // bound.
        screen!!.pause().stop().destroy()
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    }

    @Test
    fun repeatButtonCyclesTheModes() {
        val a = openPlayer()
        // Starting from 1, four clicks must step through 4, 3, 2 and back to 1.
        VionUtils.storeRepeat(a, 1)
        val seen = (1..4).map { a.click(R.id.btn_shuffle); VionUtils.getRepeat(a) }
        assertEquals(listOf(4, 3, 2, 1), seen)
    }

    @Test
    fun audioTracksDialogListsTheTracksAndPicksOne() {
        val a = openPlayer()
        // The track list is filled directly, bypassing the player's own track discovery.
        service.tracksList!!.addAll(listOf(AudioTrackModel(1, "English", 0), AudioTrackModel(1, "French", 1)))
        shadowOf(a).clickMenuItem(R.id.item_audio_tracks)
        shadowOf(Looper.getMainLooper()).idle()
        val frag = a.supportFragmentManager.fragments.filterIsInstance<AudioTracksFrag>().single()
        val list = frag.requireView().findViewById<RecyclerView>(R.id.recycler_view_audio_tracks)
        // The RecyclerView creates no child views until it is measured and laid out.
        list.measure(0, 0); list.layout(0, 0, 500, 1000)
        assertEquals(listOf("English", "French"), (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() })
        // Tapping the second row must close the dialog fragment and leave renderer 1 enabled in
        // the track selector.
        list.getChildAt(1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(a.supportFragmentManager.fragments.none { it is AudioTracksFrag })
        assertFalse(service.trackSelector.parameters.getRendererDisabled(1))
    }

    @Test
    fun nextAtTheLastVideoStaysAndPreviousAtTheFirstStays() {
        playFromQueue(1)
        // Broadcast "5" is sent while the last item plays. The item must not change, and settle
        // gives the broadcast time to act before the check.
        app.sendBroadcast(Intent("5"))
        settle()
        assertEquals(videos[1].path, playingPath())
        // From b.mp4, broadcast "4" must load a.mp4, and a second "4" must leave a.mp4 in place.
        app.sendBroadcast(Intent("4"))
        waitUntil("a.mp4 loaded") { playingPath() == videos[0].path }
        app.sendBroadcast(Intent("4"))
        settle()
        assertEquals(videos[0].path, playingPath())
    }

    @Test
    fun aNewItemAsksForFocus_soACallPausesIt_andTheSessionTakesMediaButtons() {
        playFromQueue(0)
        // Reads the private mediaSession field by reflection, so the test fails if that field is
        // renamed.
        val session = VideoService::class.java.getDeclaredField("mediaSession")
            .apply { isAccessible = true }.get(service) as MediaSessionCompat
        assertTrue(session.isActive)
        // The listener comes from the latest focus request, which the service made when the item
        // started.
        val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        // A transient loss must clear playWhenReady, and a later gain must set it again.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        waitUntil("paused") { !player.playWhenReady }
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        waitUntil("playing again") { player.playWhenReady }
    }

    @Test
    fun shuffleDrawingTheCurrentVideo_playsItAgain() {
        // Only a.mp4 is queued, so a shuffled pick can land on nothing but the current video.
        runBlocking { dao.addQueue(videos.take(1)); dao.setPlaying(videos[0]) }
        startService(Intent(app, VideoService::class.java))
        // The count is read fresh from the database on every poll.
        fun plays() = dao.getGenericFileByPath(videos[0].path!!)!!.timesPlayed
        // Also waits for the service's queue to load, so that selectShuffled has a queue to pick
        // from.
        waitUntil("a played") { plays() == 1 && service.queue?.value != null }
        // With one queued item the pick repeats a.mp4, and replaying it must raise its play count
        // from 1 to 2.
        service.selectShuffled()
        waitUntil("a played again") { plays() == 2 }
    }
}
