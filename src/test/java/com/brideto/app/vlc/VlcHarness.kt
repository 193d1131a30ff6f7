/*
 * A test base for the video player. Before each test it clears the app's preferences, swaps in an
 * in-memory database, writes a.mp4 and b.mp4 into Movies and inserts their rows. Their metadata is
 * shadowed to a 60000 ms duration with audio. startPlayer queues both and marks one playing.
 * launch then creates and starts VlcService by hand, registers its binder for bindService, builds
 * VlcPlayerActivity and waits until the player plays the expected name. Other helpers idle the
 * main looper, lay out lists, click and read views, and send one- and two-finger touch sequences
 * to the video layout. service, controller and player are usable only after launch has run.
 */
package com.brideto.app.vlc

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import com.brideto.app.R
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.core.services.VlcService
import com.brideto.app.tabVideo.VlcPlayerActivity
import com.brideto.app.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File
import java.time.Duration

/**
 * Two 60 s videos a.mp4 and b.mp4 in Movies on storage, queued with a.mp4 playing as a row tap leaves
 * them; [startPlayer] then lets the system part run: the service starts and the player binds to it.
 */
abstract class VlcHarness {

    /**
     * These lateinit fields are set in setUpVideos or launch; reading one before then throws.
     */
    lateinit var app: Application
    lateinit var videos: List<ModelGenericFile>
    lateinit var service: VlcService
    lateinit var controller: ActivityController<VlcPlayerActivity>
    val activity get() = controller.get()
    val dao get() = VionDatabase.getInstance(app).DAO
    /**
     * The !! fails if the service has no media player yet.
     */
    val player get() = service.mediaPlayer!!
    val movies get() = File(Environment.getExternalStorageDirectory(), "Movies")

    @Before
    fun setUpVideos() {
        app = RuntimeEnvironment.getApplication()
        // Clearing through getPrefs empties the same object the app reads, so no value from an
        // earlier test survives.
        VionUtils.getPrefs(app)!!.edit().clear().commit() // the app caches its preferences object
        // The database singleton is replaced before any DAO use, so each test starts with no rows.
        VionDatabase.instance = Room.inMemoryDatabaseBuilder(app, VionDatabase::class.java)
            .allowMainThreadQueries().build()
        movies.mkdirs()
        for (n in listOf("a", "b")) {
            // Each file only holds its own letter; length and audio come from the shadowed
            // metadata below.
            val f = File(movies, "$n.mp4").apply { writeText(n) }
            // Robolectric's retriever returns these values for this path, so each file reports 60
            // s and has audio.
            ShadowMediaMetadataRetriever.addMetadata(f.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000")
            ShadowMediaMetadataRetriever.addMetadata(f.path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes")
            dao.insertNow(ModelGenericFile(0, "video", "$n.mp4", movies.path, "Movies", f.path, 1L, 60000L,
                1L, 1L, null, null, albumArt = null))
        }
        // The rows are read back to get their generated ids.
        videos = listOf("a", "b").map { dao.getGenericFileByPath(File(movies, "$it.mp4").path)!! }
    }

    fun startPlayer(playing: Int = 0): VlcPlayerActivity {
        runBlocking {
            // launch waits for this entry to play, so the queue and its playing row are written
            // first.
            dao.addQueue(videos)
            dao.setPlaying(videos[playing])
        }
        return launch(videos[playing].name!!)
    }

    /** The service starts (as startService does), the player binds to it and plays [name]. */
    fun launch(name: String): VlcPlayerActivity {
        // startCommand(0, 1) passes flags 0 and start id 1, as a startService call would.
        service = Robolectric.buildService(VlcService::class.java).create().startCommand(0, 1).get()
        // Robolectric hands this binder to the activity's bindService for VlcService, so the
        // player binds to this same service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, VlcService::class.java), service.onBind(Intent()))
        controller = Robolectric.buildActivity(VlcPlayerActivity::class.java).setup()
        // The wait needs both playback and the title text, so the right file is on screen.
        waitUntil("$name playing") { player.isPlaying && name() == name }
        return activity
    }


    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The rows of a list, laid out. */
    fun rows(list: RecyclerView): List<View> {
        // Measuring, then laying out at 1000x2000, binds the rows; mapNotNull drops any position
        // that got no holder in that area.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        return (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
    }

    fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    fun name() = text(R.id.tv_name)

    /** One finger from (x1, y1) to (x2, y2) on the video, in [steps] moves. */
    fun drag(x1: Float, y1: Float, x2: Float, y2: Float, steps: Int = 4) {
        val video = activity.findViewById<View>(R.id.video_layout)
        // All events share down time t; the moves come 20 ms apart and the up 20 ms after the last
        // move. With x1 = 100, x2 = 300 and 4 steps, the moves are at 150, 200, 250 and 300.
        val t = SystemClock.uptimeMillis()
        video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0))
        for (i in 1..steps) {
            video.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, MotionEvent.ACTION_MOVE,
                x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps, 0))
        }
        video.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * steps + 20, MotionEvent.ACTION_UP, x2, y2, 0))
        idle()
    }

    /** Two taps at (x, y), 80 ms apart. */
    fun doubleTap(x: Float, y: Float) {
        val video = activity.findViewById<View>(R.id.video_layout)
        val t = SystemClock.uptimeMillis()
        // Each tap lasts 30 ms, and the second press comes 80 ms after the first.
        for ((d, action) in listOf(0L to MotionEvent.ACTION_DOWN, 30L to MotionEvent.ACTION_UP,
                80L to MotionEvent.ACTION_DOWN, 110L to MotionEvent.ACTION_UP)) {
            video.dispatchTouchEvent(MotionEvent.obtain(t + d, t + d, action, x, y, 0))
        }
        idle()
    }

    /** Two fingers around (cx, cy) spreading from [from] to [to] pixels apart. */
    fun pinch(cx: Float, cy: Float, from: Float, to: Float) {
        val video = activity.findViewById<View>(R.id.video_layout)
        val t = SystemClock.uptimeMillis()
        fun event(action: Int, span: Float, count: Int): MotionEvent {
            val props = Array(count) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            // Pointer 0 sits span/2 left of cx and pointer 1 span/2 right; for cx = 500 and span =
            // 200 they are at 400 and 600.
            val coords = Array(count) { MotionEvent.PointerCoords().apply { x = cx + (if (it == 0) -span else span) / 2; y = cy; pressure = 1f; size = 1f } }
            return MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        }
        video.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, from, 1))
        // ACTION_POINTER_DOWN with index 1 shifted in marks the second finger going down.
        video.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), from, 2))
        video.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, from, 2))
        // The fingers jump from the starting span to the final span in one move.
        video.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, to, 2))
        idle()
    }
}
