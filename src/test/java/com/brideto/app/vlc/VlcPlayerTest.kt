/*
 * Robolectric tests that drive the video player screen through the inherited VlcHarness, which
 * supplies the activity, its controller, the bound service, the VLC player, the database access
 * and the test videos (a.mp4 and b.mp4, one minute each by the duration check below). Most tests
 * start the player, then act through clicks, menu items, gestures, dialogs or broadcasts. They
 * move the clock with idleFor, poll with waitUntil, and check player time, rate and tracks, view
 * state, preferences, notifications or service state. Repeat mode and background play are written
 * through VionUtils preferences before the step that reads them, so the order of those writes
 * matters.
 */
package com.brideto.app.vlc

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.R
import com.brideto.app.core.BrightnessDialog
import com.brideto.app.core.ImplicitVideoActivity
import com.brideto.app.core.SleepTimer
import com.brideto.app.core.SleepTimerDialog
import com.brideto.app.core.VionUtils
import com.brideto.app.core.VolumeDialog
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.core.services.CustomMusicService
import com.brideto.app.core.services.VlcSpeedDialog
import com.brideto.app.dialogFilePicker.view.FilePickerDialogFragment
import com.brideto.app.tabVideo.VlcPlayerActivity
import com.brideto.app.tabVideo.tracks.TracksFrag
import com.brideto.app.waitUntil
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VlcPlayerTest : VlcHarness() {

    /**
     * Reads the title of the second action on the one active notification with id 2; single()
     * throws if there is none or more than one, so this also checks that the notification exists.
     */
    private fun notificationAction() = app.getSystemService(NotificationManager::class.java)
        .activeNotifications.single { it.id == 2 }.notification.actions[1].title.toString()

    @Test
    fun transport_toggleSeekPreviousNext_andTheNotification() {
        VionUtils.setBackgroundPlay(app, true) // the paused notification stays
        startPlayer()
        // 60000 ms is shown as minutes:seconds, so "1:00" confirms that the first video's length
        // reached the controller.
        assertEquals("1:00", text(R.id.exo_duration))
        // Starting playback raises the stored play count of the file row from 0 to 1; polling is
        // needed because the count is written asynchronously.
        waitUntil("play counted") { dao.getGenericFileByPath(videos[0].path!!)!!.timesPlayed == 1 }
        assertEquals("Pause", notificationAction())

        click(R.id.btn_toggle)
        // Both the VLC player and the service's isPlaying value must report the pause before the
        // notification is rebuilt with a Play action.
        waitUntil("paused") { !player.isPlaying && service.isPlaying.value == false }
        assertEquals("Play", notificationAction())
        click(R.id.btn_toggle)
        waitUntil("playing") { player.isPlaying }

        // Play for 5 s so that the seeks below have room on both sides: 5000 + 10000 = 15000 after
        // fast-forward, then 15000 - 10000 = 5000 after rewind; the 300 ms window absorbs time
        // played between the steps.
        idleFor(5000)
        click(R.id.btn_ff)
        assertTrue(player.time in 15000..15300)
        click(R.id.btn_rw)
        assertTrue(player.time in 5000..5300)
        val bar = activity.findViewById<SeekBar>(R.id.exo_progress_placeholder)
        // Calls the seek bar listener directly with fromUser true, as a user drag would, to jump
        // to 30000 ms; the 300 ms idle lets the position label refresh to "0:30".
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 30000, true)
        idleFor(300)
        assertEquals("0:30", text(R.id.exo_position))

        click(R.id.btn_next)
        waitUntil("b playing") { name() == "b.mp4" && player.isPlaying }
        click(R.id.btn_prev)
        waitUntil("a playing") { name() == "a.mp4" && player.isPlaying }
    }

    @Test
    fun theEnd_followsTheRepeatMode() {
        startPlayer()
        // 61000 ms runs past the 60 s end, so the end-of-media handling runs once per idleFor in
        // this test.
        idleFor(61000) // repeat all (the default): the next one
        waitUntil("b playing") { name() == "b.mp4" && player.isPlaying }
        VionUtils.storeRepeat(app, 2) // repeat one: b again from its start
        idleFor(61000)
        // Under repeat one, the position drops back near 0 instead of moving on, and the name
        // stays b.mp4.
        waitUntil("b restarted") { player.isPlaying && player.time < 5000 }
        assertEquals("b.mp4", name())
        VionUtils.storeRepeat(app, 4) // no repeat: stops
        idleFor(61000)
        assertFalse(player.isPlaying)
    }

    @Test
    fun resumesAtTheSavedPosition_unlessWithinTenSecondsOfTheEnd() {
        VionUtils.getPrefs(app)!!.edit().putLong("${videos[0].id}_time", 45000)
            .putLong("${videos[1].id}_time", 55000).commit()
        startPlayer()
        waitUntil("resumed at 0:45") { player.time >= 45000 }
        click(R.id.btn_next)
        waitUntil("b playing") { name() == "b.mp4" && player.isPlaying }
        // Less than 1 s of b has played, which shows that its saved 55 s was ignored.
        assertTrue(player.time < 1000)
    }

    @Test
    fun gestures_seekBrightnessVolumeDoubleTapLockAndPinch() {
        startPlayer()
        // 10 s of play first, so a backward seek has room to go down.
        idleFor(10000)
        val w = activity.resources.displayMetrics.widthPixels.toFloat()
        val h = activity.resources.displayMetrics.heightPixels.toFloat()
        val t0 = player.time
        drag(w * 0.8f, h / 2, w * 0.2f, h / 2) // leftwards: back in 0.5 s steps
        waitUntil("seeked back") { player.time < t0 }

        drag(w * 0.25f, h * 0.8f, w * 0.25f, h * 0.3f) // up on the left: brightness
        // A drag over half the screen height (0.8h to 0.3h) on the left ends at full brightness,
        // and the brightness bar is left visible.
        assertEquals(1f, activity.window.attributes.screenBrightness, 0.01f)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.seekbar_brightness).visibility)

        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Volume is zeroed first so that any rise proves the right-side drag changed it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        drag(w * 0.75f, h * 0.8f, w * 0.75f, h * 0.55f) // up on the right: volume
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0)

        val t1 = player.time
        doubleTap(w * 0.75f, h / 2) // right half: +10 s
        // At least 10 s later, since playback can add a little time after the jump.
        assertTrue(player.time >= t1 + 10000)

        // Locking hides the whole controller; the same leftward drag as before must then leave the
        // time exactly as it was.
        click(R.id.btn_lock)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.controller).visibility)
        val t2 = player.time
        drag(w * 0.8f, h / 2, w * 0.2f, h / 2)
        assertEquals(t2, player.time)
        click(R.id.btn_unlock)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.controller).visibility)

        // A pinch whose finger spread grows from 100 to 150 px scales the video layout by 150 /
        // 100 = 1.5 and shows "150%".
        pinch(w / 2, h / 2, 100f, 150f)
        val video = activity.findViewById<View>(R.id.video_layout)
        assertEquals(1.5f, video.scaleX, 0.01f)
        assertEquals("150%", text(R.id.tv_seeking))
        click(R.id.btn_crop) // Fit (set when the video came) -> Stretched, unzoomed
        assertEquals(org.videolan.libvlc.MediaPlayer.ScaleType.SURFACE_FILL, player.videoScale)
        assertEquals("Stretched", text(R.id.tv_seeking).trim())
        assertEquals(1f, video.scaleX)
    }

    @Test
    fun dialogsAndButtons_speedVolumeBrightnessMuteNightRepeat() {
        startPlayer()
        click(R.id.btn_speed)
        val speed = ShadowDialog.getLatestDialog() as VlcSpeedDialog
        // Setting progress 150 on the speed seek bar gives rate 150 / 100 = 1.5, and the label
        // uses two decimals, "1.50x"; reset returns the rate to 1.
        speed.findViewById<SeekBar>(R.id.seekbar).progress = 150
        assertEquals(1.5f, player.rate)
        assertEquals("1.50x", speed.findViewById<TextView>(R.id.tv_speed).text.toString())
        speed.findViewById<Button>(R.id.btn_reset).performClick()
        assertEquals(1f, player.rate)

        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // A long click opens the volume dialog, and its seek bar progress is the music stream
        // level itself.
        activity.findViewById<View>(R.id.btn_volume).performLongClick()
        (ShadowDialog.getLatestDialog() as VolumeDialog).findViewById<SeekBar>(R.id.seekbar).progress = 3
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // A plain click mutes to 0 and a second click restores 3, so the level before muting is
        // kept across the toggle.
        click(R.id.btn_volume)
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        click(R.id.btn_volume)
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        click(R.id.btn_brightness)
        assertTrue(ShadowDialog.getLatestDialog() is BrightnessDialog)
        // Night mode shows the cover view over the player, and a second click removes it.
        click(R.id.btn_night)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.player_night_cover).visibility)
        click(R.id.btn_night)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.player_night_cover).visibility)

        for (mode in listOf(4, 3, 2, 1)) { // all -> off -> shuffle -> one -> all
            click(R.id.btn_shuffle)
            assertEquals(mode, VionUtils.getRepeat(app))
        }
    }

    @Test
    fun menu_backgroundPlayAndPopup() {
        startPlayer()
        // The background play menu item turns the preference on; with it on, stopping the activity
        // leaves the VLC player playing.
        shadowOf(activity).clickMenuItem(R.id.item_background)
        assertTrue(VionUtils.getBackgroundPlay(app))
        controller.pause().stop()
        idle()
        assertTrue(player.isPlaying)
        // After the preference is turned off and the activity is resumed again, a stop pauses
        // playback.
        VionUtils.setBackgroundPlay(app, false)
        controller.restart().resume()
        idle()
        controller.pause().stop()
        waitUntil("paused on stop") { !player.isPlaying }
        controller.restart().resume()

        // The shadow package manager must report the picture-in-picture feature, or the popup item
        // cannot enter that mode.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        shadowOf(activity).clickMenuItem(R.id.item_popup)
        assertTrue(activity.isInPictureInPictureMode)
        // Robolectric does not deliver this callback by itself, so it is called here; in the
        // popup, the controller and the unlock button are both hidden.
        activity.onPictureInPictureModeChanged(true)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.controller).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_unlock).visibility)
    }

    @Test
    fun sleepTimer_stopsBackgroundPlayOfAVideoAndOfMusic_unlessCancelled() {
        // a video with background play on, the timer set to 30 s from the menu, the player left
        startPlayer()
        shadowOf(activity).clickMenuItem(R.id.item_background)
        shadowOf(activity).clickMenuItem(R.id.item_sleeptimer)
        idle()
        // The sleep timer dialog is a fragment; 30 typed into its seconds field and Set schedule
        // it 30 s from now.
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<SleepTimerDialog>().single()
        dialog.edSeconds.setText("30")
        dialog.btnSet.performClick()
        controller.pause().stop()
        // At 29 s, background play is still running; by 31 s the timer has fired.
        idleFor(29_000)
        assertTrue(player.isPlaying)
        idleFor(2_000)
        // On firing, the service stops itself, releases its player, the activity finishes and no
        // notification remains.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(service.mediaPlayer) // released and dropped
        assertTrue(activity.isFinishing)
        assertTrue(app.getSystemService(NotificationManager::class.java).activeNotifications.isEmpty())

        // music plays, then the timer fires
        val song = File(movies, "song.mp3").apply { writeText("s") }
        // Robolectric's metadata retriever returns only registered values, so the song is given a
        // 600000 ms (10 min) duration for the music service to read.
        ShadowMediaMetadataRetriever.addMetadata(song.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "600000")
        dao.insertNow(ModelGenericFile(0, "audio", "song.mp3", movies.path, "Movies", song.path, 1L, 600000L,
            1L, 1L, null, null, albumArt = null))
        // The song is queued and marked playing before the service starts, so that the service's
        // start command has something to play.
        runBlocking { dao.getGenericFileByPath(song.path)!!.let { dao.addQueue(listOf(it)); dao.setPlaying(it) } }
        val music = Robolectric.buildService(CustomMusicService::class.java).create().startCommand(0, 1).get()
        waitUntil("music playing") { music.mediaPlayer?.isPlaying == true }
        // Scheduled directly rather than from the dialog; the music service must react to the same
        // timer.
        SleepTimer.scheduleNow(app, 30_000)
        idleFor(31_000)
        assertTrue(shadowOf(music).isStoppedBySelf)
        assertTrue(app.getSystemService(NotificationManager::class.java).activeNotifications.isEmpty())

        // a cancelled timer never fires
        SleepTimer.scheduleNow(app, 20_000)
        SleepTimer.cancel()
        // Clears the broadcasts recorded so far, so that the empty check below covers only the 30
        // s after the cancel.
        shadowOf(app).clearBroadcastIntents()
        idleFor(30_000)
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
        // A cancelled timer reports -1 as its run time.
        assertEquals(-1L, SleepTimer.willRunOn)
    }

    @Test
    fun closingWithoutBackgroundPlay_stopsTheService_andKillClosesThePlayer() {
        startPlayer()
        // A broadcast with action "7" closes the player: without background play, the activity
        // finishes and the service stops itself.
        app.sendBroadcast(Intent("7"))
        idle()
        assertTrue(activity.isFinishing)
        assertTrue(shadowOf(service).isStoppedBySelf)

        startPlayer()
        // The count of bound connections is taken before destroy, which must unbind exactly one of
        // them.
        val bound = shadowOf(app).boundServiceConnections.size
        controller.pause().stop().destroy() // "2" then "11"
        idle()
        assertEquals(bound - 1, shadowOf(app).boundServiceConnections.size)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(service.mediaPlayer) // released and dropped
    }

    @Test
    fun abRepeat_panelSetsAAndB_playbackLoops_andOffClearsThem() {
        startPlayer()
        // A single click turns A-B repeat on in the service and marks the button activated; a long
        // click opens the panel, whose switch mirrors that state.
        click(R.id.btn_ab_repeat)
        assertTrue(service.abRepeat.value!!)
        assertTrue(activity.findViewById<ImageView>(R.id.btn_ab_repeat).isActivated)
        activity.findViewById<View>(R.id.btn_ab_repeat).performLongClick()
        val panel = activity.findViewById<View>(R.id.layout_ab_repeat)
        assertEquals(View.VISIBLE, panel.visibility)
        assertTrue(panel.findViewById<SwitchCompat>(R.id.switch_ab_repeat).isChecked)

        idleFor(5000)
        // A is set at 5 s and B at 12 s (5000 + 7000 ms).
        click(R.id.btn_set_a)
        assertEquals("0:05", text(R.id.tv_a_time))
        idleFor(7000)
        click(R.id.btn_set_b)
        assertEquals("0:12", text(R.id.tv_b_time))
        idleFor(1500)
        // 1.5 s past B (13.5 s) the position is back between A and 7 s, so playback jumped from B
        // to A.
        assertTrue(player.time in 5000..7000)

        // Switching the panel off turns A-B repeat off in the service and resets both labels to
        // "--:--".
        panel.findViewById<SwitchCompat>(R.id.switch_ab_repeat).performClick()
        idleFor(1000)
        assertFalse(service.abRepeat.value!!)
        assertEquals("--:--", text(R.id.tv_a_time))
        assertEquals("--:--", text(R.id.tv_b_time))
        click(R.id.btn_close_ab)
        assertEquals(View.GONE, panel.visibility)
    }

    @Test
    fun destroyedService_stopsTheABRunner() {
        startPlayer()
        click(R.id.btn_ab_repeat)
        idleFor(2000)
        click(R.id.btn_set_a)
        idleFor(2000)
        click(R.id.btn_set_b)
        // onDestroy is called directly on the live service. After 2 s more, the A-B runnable must
        // no longer be posted on the service handler.
        service.onDestroy()
        idleFor(2000)
        assertFalse(service.handler!!.hasCallbacks(service.ab))
    }

    private fun trackDialog(title: Int): RecyclerView {
        idle()
        // The tracks fragment is tagged with its title string, so the same lookup serves audio and
        // subtitle tracks.
        val frag = activity.supportFragmentManager.findFragmentByTag(app.getString(title)) as TracksFrag
        return frag.requireView().findViewById(R.id.recycler_tracks)
    }

    private fun names(list: RecyclerView) = rows(list).map { it.findViewById<TextView>(R.id.tv_track_name).text.toString() }

    @Test
    fun audioTracks_listedAndChosenFromTheMenu() {
        startPlayer()
        // At start, track 1 is selected. The list puts "Disable" first, and picking it sets the
        // track to -1 and closes the dialog.
        assertEquals(1, player.audioTrack)
        shadowOf(activity).clickMenuItem(R.id.item_audio_tracks)
        val list = trackDialog(R.string.audio_tracks)
        assertEquals(listOf("Disable", "Track 1"), names(list))
        rows(list)[0].performClick()
        idle()
        assertEquals(-1, player.audioTrack)
        assertTrue(activity.supportFragmentManager.fragments.none { it is TracksFrag })
    }

    @Test
    fun subtitleFile_pickedFromStorage_becomesTheSubtitleTrack() {
        val subs = File(Environment.getExternalStorageDirectory(), "Subs").apply { mkdirs() }
        File(subs, "a.srt").writeText("1")
        // A non-subtitle file is created in the same folder, so the listing below checks that the
        // picker shows only a.srt.
        File(subs, "notes.txt").writeText("x")
        startPlayer()
        shadowOf(activity).clickMenuItem(R.id.item_open_subtitle)
        idle()
        val picker = activity.supportFragmentManager.fragments.filterIsInstance<FilePickerDialogFragment>().single()
        val list = picker.requireView().findViewById<RecyclerView>(R.id.recycler_files)
        fun file(name: String) = rows(list).first { it.findViewById<TextView>(R.id.tv_file_name).text == name }
        file("Subs").performClick()
        assertEquals(listOf("a.srt"), rows(list).map { it.findViewById<TextView>(R.id.tv_file_name).text.toString() })
        file("a.srt").performClick()
        idle()
        // The picked file is added as a subtitle track after "Disable" and becomes the selected
        // one.
        assertEquals(listOf("Disable", "a.srt"), player.spuTracks!!.map { it.name })
        assertEquals(player.spuTracks!![1].id, player.spuTrack)

        shadowOf(activity).clickMenuItem(R.id.item_subtitle_tracks)
        val tracks = trackDialog(R.string.subtitle_tracks)
        // Disabling from the subtitle tracks dialog sets the subtitle track to -1.
        rows(tracks)[0].performClick()
        assertEquals(-1, player.spuTrack)
    }

    @Test
    fun viewIntentFromAnotherApp_marksTheFilePlaying_andThePlayerPlaysIt() {
        val clip = File(Environment.getExternalStorageDirectory(), "Download/clip.mp4")
        clip.parentFile!!.mkdirs()
        clip.writeText("c")
        // An ACTION_VIEW intent with a file URI and a video type, as another app would send, opens
        // the implicit activity. It then starts the player activity and finishes itself.
        val implicit = Robolectric.buildActivity(ImplicitVideoActivity::class.java,
            Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(clip), "video/mp4")).setup()
        waitUntil("player started") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(VlcPlayerActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(implicit.get().isFinishing)
        // The viewed file gets a database row marked as playing.
        assertTrue(dao.getGenericFileByPath(clip.path)!!.isPlaying)
        launch("clip.mp4")
    }
}
