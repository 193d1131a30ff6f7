/*
 * Plays a database-backed video queue through libVLC in a bound lifecycle service, and keeps
 * playback state, notifications, audio focus and saved positions in step with the player. Commands
 * arrive as broadcast actions handled by MyBroadcastReceiver; the notification buttons (built by
 * the companion's PendingIntent helpers), media buttons and the service's own methods all send
 * those same actions. Switching items goes through QueueUpdater, and the change returns through
 * the currentVideo LiveData, whose observer loads the new path into the player. Player events feed
 * the LiveData fields that bound clients observe and store per-item resume positions in
 * SharedPreferences. A main-looper Handler runs the A-B repeat check once a second while both
 * marks are set.
 */
package com.brideto.app.core.services

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.media.AudioManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import androidx.media.app.NotificationCompat.DecoratedMediaCustomViewStyle
import androidx.preference.PreferenceManager

import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.brideto.app.ABRepeat.ABListener
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.QueueUpdater
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.tabVideo.VlcPlayerActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

class VlcService : LifecycleService(), AudioManager.OnAudioFocusChangeListener, MediaSessionConnector.MediaButtonEventHandler {

    /**
     * Posted only by the step-seek actions, with the new target time in milliseconds, so observers
     * can tell a seek made here from normal playback progress.
     */
    val timeSeeked = MutableLiveData(0L)
    /**
     * Posted on LengthChanged with the player length in milliseconds.
     */
    val duration = MutableLiveData(0L)
    /**
     * Posted on every TimeChanged event with the player time in milliseconds.
     */
    val position = MutableLiveData(0L)
    /**
     * While this is false, the ab runnable clears both marks on its next run and stops
     * rescheduling itself.
     */
    val abRepeat = MutableLiveData(false)

    /**
     * Receives the A and B marks from setANow, setBNow and from the ab runnable when it clears
     * them.
     */
    private var abListener: ABListener? = null
    /**
     * A value of -1 means the mark is unset; enableABRunner schedules the loop only when neither
     * mark is -1.
     */
    var aTime: Long = -1
    var bTime: Long = -1

    /**
     * These three are rebuilt on each play action; the pause action abandons focus with the same
     * request, so they must have been set by a play first.
     */
    internal var audioManager: AudioManager? = null
    private var playbackAttributes: AudioAttributesCompat? = null
    private var focusRequest: AudioFocusRequestCompat? = null
    /**
     * Created in onCreate, or a second later on the retry path, so both can be null for a while;
     * hence the null-safe calls throughout.
     */
    var libVLC: LibVLC? = null
    var mediaPlayer: MediaPlayer? = null
    //mediaSession
    private var mediaSession: MediaSessionCompat? = null
    private var notificationManager: NotificationManagerCompat? = null
    /**
     * Handed to the MediaSessionConnector, which then passes media button intents to
     * onMediaButtonEvent.
     */
    private var connectorPlayer: SimpleExoPlayer? = null
    private val binder = VideoBinder()

    //media data
    val isSeekable = MutableLiveData(true)
    /**
     * Posted from the player event listener; its observer in onCreate swaps between the playing
     * and paused notifications.
     */
    val isPlaying = MutableLiveData(false)
    val playerPosition = MutableLiveData(0L)

    //states
    private var playOnFocus = false
    /**
     * Path last loaded into the player; when the observer sees the same path again, the media is
     * not reloaded and the play count is not incremented.
     */
    private var previousPath : String? = null

    /**
     * Checks once a second and jumps back to A when the time has reached B. Example: A=5000,
     * B=12000 and a tick at 12400 sets the time to 5000. Because the check runs once per second,
     * playback can pass B by up to about a second before the jump.
     */
    val ab = object : Runnable {
        override fun run() {

            if (abRepeat.value == false) {
                aTime = -1
                bTime = -1

                abListener?.setATime(aTime)
                abListener?.setBTime(bTime)
                return
            }

            if (aTime != -1L && bTime != -1L) {
                if ((mediaPlayer?.time ?: 0L) >= bTime) {
                    mediaPlayer?.time = aTime
                }
            }

            // Reschedules itself; the loop stops only when disableABRunner clears the handler or
            // abRepeat is false on a run.
            handler?.postDelayed(this, 1000)
        }
    }

    /**
     * Both come from the DAO in onCreate; gotoNext, gotoPrevious and selectShuffled read their
     * current values.
     */
    var currentVideo: LiveData<ModelGenericFile?>? = null
    var queue : LiveData<List<ModelGenericFile>>? = null

    /**
     * Bound to the main looper in onCreate and used only for the ab loop.
     */
    var handler: Handler? = null

    override fun onCreate() {
        super.onCreate()

        handler = Handler(mainLooper)
        // Must be set before the player events arrive, since the Playing and TimeChanged branches
        // do nothing while prefs is null.
        prefs = VionUtils.getPrefs(this)


        notificationManager = NotificationManagerCompat.from(this)

        val args = arrayListOf("-vvv")
        // If creating libVLC or the player throws, a single retry runs one second later; if that
        // fails too, the kill action is broadcast.
        try {
            val vlc = LibVLC(this, args)
            libVLC = vlc
            mediaPlayer = MediaPlayer(vlc)
        } catch (err: Throwable) {
            // retry once after a second, give up and kill the service if it fails again
            Handler().postDelayed({
                try {
                    libVLC = LibVLC(this@VlcService, args)
                    mediaPlayer = MediaPlayer(libVLC)
                } catch (err: Throwable) {
                    // This runs after onCreate, when the receiver below is registered, so action
                    // "7" reaches the kill branch.
                    sendBroadcast(Intent("7"))
                }
            }, 1000)
        }

        queue = VionDatabase.getInstance(this).getDAO().getQueue("video")
        currentVideo = VionDatabase.getInstance(this).getDAO().getIsPlaying("video")
        // The empty observer keeps the queue LiveData active, so its value stays filled for the
        // navigation methods.
        queue?.observe(this, Observer { })
        // On a new path: clears resumed so the saved position is restored once, loads the media,
        // broadcasts play (which requests audio focus first), and counts the play on an IO
        // coroutine.
        currentVideo?.observe(this, Observer { t ->

            t?.let {
                it.path?.let { path ->
                    if (path != previousPath) {
                        resumed = false
                        val media = getMedia(path)
                        mediaPlayer?.media = media
                        // The local Media reference is released right after being set on the
                        // player, which keeps its own reference.
                        media.release()
                        sendBroadcast(Intent("1"))
                        CoroutineScope(Dispatchers.IO).launch {
                            VionDatabase.getInstance(this@VlcService).getDAO().incrementPlayedTimes(path)
                        }
                    }
                    // Updated on every emission, so selectShuffled can force a reload by clearing
                    // it before the queue update.
                    previousPath = path
                }
            }
        })
        // Both branches mark the session active; only the notification differs.
        isPlaying.observe(this, Observer {
            if (it) {
                mediaSession?.isActive = true
                showPlayingNotification()
            } else {
                mediaSession?.isActive = true
                showPausedNotification()
            }
        })
        // Each event first brings isPlaying in line with the player, posting only when the two
        // disagree; the switch to playing also broadcasts actions "6" and "53", which the filter
        // below does not register, so receivers outside this service handle them.
        mediaPlayer?.setEventListener(object : MediaPlayer.EventListener {
            override fun onEvent(event: MediaPlayer.Event) {
                if (mediaPlayer?.isPlaying == true && isPlaying.value == false) {
                    isPlaying.postValue(true)
                    sendBroadcast(Intent("6"))
                    sendBroadcast(Intent("53"))
                } else if (isPlaying.value == true) {
                    if (mediaPlayer?.isPlaying == false)
                        isPlaying.postValue(false)
                }

                when (event.type) {
                    MediaPlayer.Event.Playing -> {

                        // The restore runs once per loaded path and only if the resume preference
                        // is on (default true). The position is stored under the key "<id>_time"
                        // and is applied only when it lies more than 10 s before the end. Example:
                        // with length 60000, a saved 30000 gives 40000 < 60000, so the player
                        // seeks to 30000; a saved 55000 gives 65000, so playback starts from 0.
                        if (!resumed){
                            val shared = PreferenceManager.getDefaultSharedPreferences(this@VlcService)
                            val resume = shared.getBoolean(getString(com.brideto.app.R.string.key_resume), true)
                            currentVideo?.value?.id?.let {
                                if (prefs != null && mediaPlayer?.time != null && resume) {
                                    try {
                                        val lastPosition = prefs!!.getLong(currentVideo!!.value!!.id.toString() + "_time", 0L)
                                        if (lastPosition + 10000 < (mediaPlayer?.length ?: 0L))
                                            mediaPlayer?.time = lastPosition
                                    } catch (err: Throwable) {
                                    }
                                    // Set even when no seek happens, so TimeChanged starts saving
                                    // positions from here on.
                                    resumed = true
                                }
                            }
                        }
                    }
                    MediaPlayer.Event.EndReached -> {

                        // Any value other than 1 to 4 leaves the player stopped at the end.
                        when (VionUtils.getRepeat(this@VlcService)) {
                            // repeat all
                            1 -> gotoNext()

                            // repeat one
                            2 -> {
                                mediaPlayer?.media = mediaPlayer?.media
                                mediaPlayer?.play()
                            }
                            // shuffle
                            3 -> selectShuffled()
                            // no repeat
                            4 -> {
                                mediaPlayer?.media = mediaPlayer?.media
                            }
                        }
                    }
                    MediaPlayer.Event.EncounteredError -> {
                        VionUtils.showToast(this@VlcService, "Sorry, Can't play this video !")
                        // The kill action stops the player and the service.
                        sendBroadcast(Intent("7"))
                    }
                    MediaPlayer.Event.TimeChanged -> {
                        position.postValue(mediaPlayer?.time)
                        currentVideo?.value?.id?.let {
                            if (prefs != null && mediaPlayer?.time != null) {
                                try {
                                    // Saving waits for resumed, so time ticks before the restore
                                    // seek cannot overwrite the stored position with an early
                                    // time.
                                    if (resumed)
                                        prefs!!.edit().putLong(currentVideo!!.value!!.id.toString() + "_time", mediaPlayer!!.time).apply()
                                } catch (err: Throwable) {
                                }
                            }
                        }
                    }
                    MediaPlayer.Event.SeekableChanged -> {
                        // A null player also counts as seekable, because only an explicit false
                        // turns this off.
                        isSeekable.postValue( mediaPlayer?.isSeekable != false)
                    }
                    MediaPlayer.Event.LengthChanged -> {

                        duration.postValue(mediaPlayer?.length)
                    }
                }

            }
        })

        // Every command the receiver handles must be listed here; an action that is not in the
        // filter is never delivered to it.
        val filter = IntentFilter()
        filter.addAction("1")
        filter.addAction("2")
        filter.addAction("3")
        filter.addAction("4")
        filter.addAction("5")
        filter.addAction("9")
        filter.addAction("10")
        filter.addAction("7")
        filter.addAction("11")
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        filter.addAction("24")
        filter.addAction("25")
        broadcast = MyBroadcastReceiver()
        registerReceiver(broadcast, filter)

        // The connector forwards media button events to this service through
        // setMediaButtonEventHandler.
        mediaSession = MediaSessionCompat(this, "VionPlayer")
        val connector =  MediaSessionConnector(mediaSession!!)
        connector.setMediaButtonEventHandler(this)
        connectorPlayer = SimpleExoPlayer.Builder(this).build()
        connector.setPlayer(connectorPlayer)
    }

    /**
     * Cleared for each new path by the currentVideo observer and set once the resume step has run.
     */
    private var resumed = false

    private fun getMedia(path: String): Media {
        return Media(libVLC, path)
    }

    var vidWidth = MutableLiveData(0)
    var videoWidth = -1
    var videoHeight = -1
    var prefs : SharedPreferences? = null

    private fun getMediaSource(path: String): MediaSource {
        val dataSourceFactory = DefaultDataSourceFactory(this, "VionPlayer")
        val extractorFactory = DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true)
        val mediaSource =
            ProgressiveMediaSource.Factory(dataSourceFactory).setExtractorsFactory(extractorFactory)
                .createMediaSource(Uri.parse("file://" + path))
        return mediaSource
    }

    fun selectShuffled() {
        // Reads the queue LiveData value from an IO coroutine and returns without doing anything
        // when the queue is empty.
        CoroutineScope(Dispatchers.IO).launch {
            queue?.value?.let { list ->
                val index = (0 until list.size).randomOrNull() ?: return@launch

                if (currentVideo?.value != null && queue?.value != null) {
                    try {
                        // Switching items goes through the queue update; the observer in onCreate then
                        // loads whatever row currentVideo emits. Drawing the current item again
                        // clears previousPath, so the observer reloads and plays it.
                        if (list[index].id == currentVideo?.value?.id) previousPath = null
                        QueueUpdater.setIsPlaying(this@VlcService, list[index], null)
                    } catch (err: Exception) {

                    }
                }
            }
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        // The LifecycleService superclass must see onBind; clients then call getService on the
        // returned binder.
        super.onBind(intent)
        return binder
    }

    /**
     * Pause and release are wrapped separately, so a failing pause still lets release run. The
     * released player is dropped, so nothing later sets media on it.
     */
    fun killService() {

        try {
            mediaPlayer?.pause()
        } catch (err: Throwable) {
        }
        try {

            mediaPlayer?.release()
            mediaPlayer = null
        } catch (err: Throwable) {
        }

        // Leaves the foreground state and removes the notification before asking the system to
        // stop the service.
        stopForeground(true)
        stopSelf()
    }

    override fun onDestroy() {
        super.onDestroy()
        try {

            // The receiver is unregistered before the player is released, so no further command
            // reaches it.
            unregisterReceiver(broadcast)
            mediaPlayer?.pause()
            mediaPlayer?.release()
        } catch (err: Exception) {

        }
        disableABRunner()
        mediaSession?.release()
        connectorPlayer?.release()
        // The libVLC instance is released last, after the player built on it.
        libVLC?.release()
    }

    /**
     * Sends broadcasts instead of calling the player directly, so a play goes through the audio
     * focus request and a pause may abandon focus.
     */
    fun toggle() {
        try {
            mediaPlayer?.let {
                if (it.isPlaying)
                    sendBroadcast(Intent("2"))
                else
                    sendBroadcast(Intent("1"))
            }
        } catch (err: Exception) {
        }
    }

    /**
     * Finds the current item's index and moves to the following one, wrapping from the last item
     * to the first. If the current item is not in the queue, nothing changes.
     */
    fun gotoNext() {
        CoroutineScope(Dispatchers.IO).launch {
            queue?.value?.let{ list ->
                var currFound = -1
                for (i in list.indices) {
                    if (currentVideo?.value?.id == list[i].id) {
                        currFound = i
                        break
                    }
                }
                if (currFound != -1 && currFound + 1 < list.size) {

                    if (currentVideo?.value != null && queue?.value != null) {
                        try {
                            QueueUpdater.setIsPlaying(this@VlcService, list[currFound + 1], null)
                        } catch (err: Exception) {

                        }
                    }
                } else if (currFound != -1 && currFound + 1 == list.size) {
                    // wrap around to the start of the queue
                    if (currentVideo?.value != null && queue?.value != null) {
                        try {
                            QueueUpdater.setIsPlaying(this@VlcService, list[0], null)
                        } catch (err: Exception) {

                        }
                    }
                }
            }

        }
    }

    /**
     * Moves to the item before the current one; at the first item nothing happens, as there is no
     * wrap to the end.
     */
    fun gotoPrevious() {
        CoroutineScope(Dispatchers.IO).launch {
            queue?.value?.let{ list ->
                var currFound = -1
                for (i in list.indices) {
                    if (currentVideo?.value?.id == list[i].id) {
                        currFound = i
                    }
                }
                if (currFound != -1 && currFound - 1 > -1) {
                    if (currentVideo?.value != null && queue?.value != null) {
                        try {
                            QueueUpdater.setIsPlaying(this@VlcService, list[currFound - 1], null)
                        } catch (err: Exception) {

                        }
                    }
                }
            }

        }
    }

    /**
     * Kills the service only when background play is turned off in the app settings.
     */
    private fun stopBackgroundPlaying() {
        if (!VionUtils.getBackgroundPlay(this@VlcService)) {
            stopForeground(true)
            killService()
        }
    }

    /**
     * A null uri is ignored; the subtitle file is attached to the current media and selected at
     * once.
     */
    fun addSubtitles(uri  : Uri?) {
        uri?.let {

            mediaPlayer?.addSlave(0, it, true)
        }
    }

    /**
     * Reuses notification id 2, so it replaces the playing notification. It leaves the foreground
     * state; the notification is removed too when background play is off, and kept otherwise.
     */
    private fun showPausedNotification() {

        currentVideo?.value?.let {

            val name = it.name
            val folderName = it.folderName

            // Builds the notification and issues it.
            val pauseNotification = NotificationCompat.Builder(this, "Background playing")
                .setSmallIcon(com.brideto.app.R.drawable.ic_pause)
                .setContentTitle(name)
                .setContentText(folderName)
                .addAction(
                    com.brideto.app.R.drawable.ic_previous, "Previous",
                    getPreviousIntent(this)
                )
                .addAction(
                    com.brideto.app.R.drawable.ic_play, "Play",
                    getPlayIntent(this)
                )
                .addAction(
                    com.brideto.app.R.drawable.ic_next, "Next",
                    getNextIntent(this)
                )
                .setStyle(DecoratedMediaCustomViewStyle())
                .setContentIntent(getContentIntent(this))
                .setSubText(it.folderName)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setSound(null)
                .build()
            notificationManager?.notify(2, pauseNotification)
            stopForeground(!VionUtils.getBackgroundPlay(this))
        }
    }

    /**
     * Posts under id 2, cancels id 1 and makes the service foreground with this notification.
     */
    private fun showPlayingNotification() {

        currentVideo?.value?.let {

            val name = it.name
            val folderName = it.folderName

            // Builds the notification and issues it.
            val playNotification = NotificationCompat.Builder(this, "Background playing")
                .setSmallIcon(com.brideto.app.R.drawable.ic_play)
                .setContentTitle(name)
                .setContentText(folderName)
                .addAction(
                    com.brideto.app.R.drawable.ic_previous, "Previous",
                    getPreviousIntent(this)
                )
                .addAction(
                    com.brideto.app.R.drawable.ic_pause, "Pause",
                    getPauseIntent(this)
                )
                .addAction(
                    com.brideto.app.R.drawable.ic_next, "Next",
                    getNextIntent(this)
                )
                .setStyle(DecoratedMediaCustomViewStyle())
                .setContentIntent(getContentIntent(this))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setSound(null)
                .build()
            notificationManager?.notify(2, playNotification)
            notificationManager?.cancel(1)
            startForeground(2, playNotification)
        }
    }

    //Audio interrupt callbacks
    override fun onAudioFocusChange(focusChange: Int) {

        // Only the gain and loss cases below change anything; other focus changes are ignored.
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {

                // Plays only if the pause came from a transient loss; a user pause is not undone
                // by regaining focus.
                if (playOnFocus)
                    sendBroadcast(Intent("1"))
                mediaSession?.isActive = true
                playOnFocus = false
            }
            // Transient losses and ducking pause but keep focus, so AUDIOFOCUS_GAIN resumes.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                playOnFocus = true
                sendBroadcast(Intent("2"))
            }
            // A permanent loss pauses and gives focus up.
            AudioManager.AUDIOFOCUS_LOSS -> {

                playOnFocus = false
                sendBroadcast(Intent("2"))
            }
        }
    }

    /**
     * Gives bound clients direct access to the service and its LiveData fields.
     */
    inner class VideoBinder : Binder() {

        fun getService(): VlcService = this@VlcService

    }

    /**
     * Acts as the service's single command dispatcher; the notification buttons, media keys, focus
     * changes and the service's own methods all come through here.
     */
    inner class MyBroadcastReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == null) return
            when (intent.action) {
                // play
                "1" -> {

                    //request audio focus
                    audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager?
                    playbackAttributes = AudioAttributesCompat.Builder()
                        .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                        .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
                        .build()
                    playbackAttributes?.let { attributes ->
                        focusRequest = AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(attributes)
                            .setWillPauseWhenDucked(true)
                            .setOnAudioFocusChangeListener(this@VlcService)
                            .build()
                        // Playback starts only if focus is granted; otherwise a toast is shown and
                        // the player stays paused.
                        val res = AudioManagerCompat.requestAudioFocus(audioManager!!, focusRequest!!)
                        if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                            mediaPlayer?.play()
                            mediaSession?.isActive = true
                        } else {
                            VionUtils.showToast(this@VlcService, "audio focus not granted")
                        }
                    }
                }
                // pause
                "2" -> {

                    try {
                        mediaPlayer?.pause()
                    } catch (err: Throwable ) {
                    }
                    mediaSession?.isActive = false
                    // Focus is kept while playOnFocus is set, so a transient loss can still be
                    // followed by a resume on gain.
                    if (!playOnFocus && audioManager != null && focusRequest != null) {
                        AudioManagerCompat.abandonAudioFocusRequest(audioManager!!, focusRequest!!)
                    }
                }
                // toggle
                "3" -> {
                    toggle()
                }
                // previous
                "4" -> {

                    gotoPrevious()
                }
                // next
                "5" -> {
                    gotoNext()
                }
                // kill
                "7" -> {
                    killService()
                }
                // stop background playing
                "11" -> {
                    stopBackgroundPlaying()
                }
                // small step forward
                "9" -> {
                    // Each step seek needs a length above 500 ms and a time above 1 ms. A forward
                    // step is applied only if the target stays before the end: at time 3000 of
                    // 3400, 3500 is refused.
                    mediaPlayer?.let { p ->
                        if (p.length > 500 && p.time > 1) {
                            val seeked = p.time + 500
                            if (seeked < p.length) {
                                p.time = seeked
                                timeSeeked.postValue(seeked)

                            }
                        }
                    }
                }
                // small step back
                "10" -> {
                    // A step back is applied only when the target is not negative: at time 300,
                    // 300 - 500 = -200 is refused.
                    mediaPlayer?.let { p ->
                        if (p.length > 500 && p.time > 1) {
                            val seeked = p.time - 500
                            if (seeked >= 0) {
                                p.time = seeked
                                timeSeeked.postValue(seeked)

                            }
                        }
                    }
                }
                // ten seconds forward
                "24" -> {
                    // Same rule as the small forward step with 10000 ms: at 55000 of 60000 the
                    // target 65000 is refused.
                    mediaPlayer?.let { p ->
                        if (p.length > 500 && p.time > 1) {
                            val seeked = p.time + 10000
                            if (seeked < p.length) {
                                p.time = seeked
                                timeSeeked.postValue(seeked)

                            }
                        }
                    }
                }
                // ten seconds back
                "25" -> {
                    // Same rule as the small step back with 10000 ms: at 4000 the target -6000 is
                    // refused.
                    mediaPlayer?.let { p ->
                        if (p.length > 500 && p.time > 1) {
                            val seeked = p.time - 10000
                            if (seeked  >= 0) {
                                p.time = seeked
                                timeSeeked.postValue(seeked)

                            }
                        }
                    }
                }
                // Fired by the system when the audio output changes, for example when headphones
                // are unplugged; playback is paused through the pause action.
                AudioManager.ACTION_AUDIO_BECOMING_NOISY -> {
                    VionUtils.showToast(this@VlcService, "Handset detached")
                    this@VlcService.sendBroadcast(Intent("2"))
                }
            }
        }
    }

    private var broadcast: MyBroadcastReceiver? = null

    companion object {

        /**
         * Adds FLAG_IMMUTABLE on API 23 and above, where the flag exists; older versions get no
         * flags.
         */
        val immutable: Int
            get() = if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0

        /**
         * Opens the player activity in a new task, since the notification is tapped from outside
         * any activity.
         */
        private fun getContentIntent(context: Context): PendingIntent {
            val intent = Intent(context, VlcPlayerActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return PendingIntent.getActivity(context, 1, intent, immutable)
        }

        /**
         * Every helper uses request code 1, but their actions differ, so Android treats the
         * intents as distinct and they do not replace one another.
         */
        fun getPauseIntent(context: Context): PendingIntent {
            val pauseIntent = Intent()
            pauseIntent.action = "2"
            return PendingIntent.getBroadcast(context, 1, pauseIntent, immutable)
        }

        fun getPlayIntent(context: Context): PendingIntent {
            val playIntent = Intent()
            playIntent.action = "1"
            return PendingIntent.getBroadcast(context, 1, playIntent, immutable)
        }

        fun getToggleIntent(context: Context): PendingIntent {
            val playIntent = Intent()
            playIntent.action = "3"
            return PendingIntent.getBroadcast(context, 1, playIntent, immutable)
        }

        fun getPreviousIntent(context: Context): PendingIntent {
            val prevIntent = Intent()
            prevIntent.action = "4"
            return PendingIntent.getBroadcast(context, 1, prevIntent, immutable)
        }

        fun getNextIntent(context: Context): PendingIntent {
            val nextIntent = Intent()
            nextIntent.action = "5"
            return PendingIntent.getBroadcast(context, 1, nextIntent, immutable)
        }

        fun getKillServiceIntent(context: Context): PendingIntent {
            val killIntent = Intent()
            killIntent.action = "7"
            return PendingIntent.getBroadcast(context, 1, killIntent, immutable)
        }
    }

    /**
     * Replaces any earlier listener; only one receives the mark updates.
     */
    fun setABListener(abListener: ABListener) {
        this.abListener = abListener
    }

    /**
     * Keeps A before B: if the current time is past a set B, the old B becomes A and the current
     * time becomes B. Example: B=8000 and the time 12000 give A=8000, B=12000.
     */
    fun setANow() {
        if (mediaPlayer == null) {

            aTime = mediaPlayer?.time ?: -1L
        } else {

            if (mediaPlayer!!.time > bTime && bTime != -1L) {
                aTime = bTime
                bTime = mediaPlayer!!.time
            } else {
                aTime = mediaPlayer?.time ?: -1L
            }

        }
        abListener?.setATime(aTime)
        enableABRunner()
    }

    /**
     * Mirror of setANow: if the current time is before A, the old A becomes B. Example: A=5000 and
     * the time 3000 give A=3000, B=5000.
     */
    fun setBNow() {
        if (mediaPlayer == null) {

            bTime = mediaPlayer?.time ?: -1L
        } else {

            if (mediaPlayer!!.time < aTime) {
                bTime = aTime
                aTime = mediaPlayer!!.time
            } else {
                bTime = mediaPlayer?.time ?: -1L
            }

        }
        abListener?.setBTime(bTime)
        enableABRunner()
    }

    /**
     * With either mark unset the loop is stopped; otherwise the first check runs one second later.
     */
    fun enableABRunner() {
        if (aTime == -1L || bTime == -1L) {
            disableABRunner()
        } else {
            handler?.postDelayed(ab, 1000)
        }
    }

    /**
     * Clears every pending callback and message on the handler, which in this class are only the
     * ab runs.
     */
    fun disableABRunner() {
        handler?.removeCallbacksAndMessages(null)
    }

    /**
     * Acts on key-up only, and maps play, pause and play-pause all to the toggle action. It
     * returns true for any event that carries a KeyEvent, including key-down and unmapped keys, so
     * the connector takes no action of its own for them.
     */
    override fun onMediaButtonEvent(
        player: Player,
        controlDispatcher: ControlDispatcher,
        mediaButtonEvent: Intent
    ): Boolean {


        val keyEvent =
            mediaButtonEvent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)

        if (keyEvent != null) {

            if (keyEvent.action == KeyEvent.ACTION_UP) {

                when (keyEvent.keyCode) {

                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                        sendBroadcast(Intent("3"))
                    }
                    KeyEvent.KEYCODE_MEDIA_NEXT -> {
                        sendBroadcast(Intent("5"))
                    }
                    KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                        sendBroadcast(Intent("4"))
                    }
                }
            }

            VionUtils.log("onStartCommand $keyEvent")
            return true
        }
        return false
    }
}
