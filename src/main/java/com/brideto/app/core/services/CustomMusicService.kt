/*
 * Runs background audio playback with a LibVLC player, driven by a database-backed queue and a
 * "currently playing" row exposed as LiveData. Selecting a song works indirectly: gotoNext,
 * gotoPrevious and selectShuffled mark a queue entry as playing through QueueUpdater, the
 * currentSong observer loads the new path into the VLC player, and a "111" broadcast makes the
 * receiver request audio focus and start playback. Notification buttons, media keys, headphone
 * unplugging and focus changes all turn into broadcasts handled by the same receiver. VLC events
 * feed the LiveData fields, and the isPlaying observer switches between a foreground "playing"
 * notification and a "paused" one.
 */
package com.brideto.app.core.services

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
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
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat

import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.brideto.app.R
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.QueueUpdater
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.tabMusic.MusicActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

/**
 * Bound service whose public LiveData fields carry playback state to clients that reach it through
 * MyBinder; playback commands mostly go through broadcasts rather than direct player calls.
 */
class CustomMusicService : LifecycleService(), AudioManager.OnAudioFocusChangeListener,
    MediaSessionConnector.MediaButtonEventHandler {
    /**
     * Queue rows of type "audio" from the database, observed for the service's lifetime so that
     * value holds the latest list when the navigation methods read it.
     */
    var queue: LiveData<List<ModelGenericFile>>? = null
    /**
     * Queue row currently marked as playing; a change here is what loads a new track into the VLC
     * player.
     */
    var currentSong: LiveData<ModelGenericFile?>? = null
    var mediaPlayer: MediaPlayer? = null
    var libVLC: LibVLC? = null
    val playerState = MutableLiveData<Int>()
    /**
     * Posted from VLC SeekableChanged events: false only while the player reports it cannot seek.
     */
    val isSeekable: MutableLiveData<Boolean> = MutableLiveData(true)
    /**
     * Mirrors the VLC player's playing state, and the observer in onCreate turns every change into
     * a notification update.
     */
    val isPlaying: MutableLiveData<Boolean> = MutableLiveData(false)
    /**
     * Track length as VLC reports it on LengthChanged, starting at 0 before any media is loaded.
     */
    val duration: MutableLiveData<Long> = MutableLiveData(0L)
    /**
     * Current playback time from VLC TimeChanged events.
     */
    val playerPosition = MutableLiveData<Long>()
    val playerTimeline = MutableLiveData<Timeline>()
    private var mediaSession: MediaSessionCompat? = null
    private var notificationManager: NotificationManagerCompat? = null
    private var broadcastReceiver: MyBroadcastReceiver? = null
    /**
     * Path last loaded into the player, so a repeated emission of the same song does not reload
     * it.
     */
    private var previousPath: String? = null
    /**
     * True only between a transient focus loss and the next focus gain; while it is set, pausing
     * keeps the focus request so playback can resume on AUDIOFOCUS_GAIN.
     */
    private var playOnFocus: Boolean = false
    internal var audioManager: AudioManager? = null
    private var playbackAttributes: AudioAttributesCompat? = null
    private var focusRequest: AudioFocusRequestCompat? = null
    /**
     * ExoPlayer instance attached to the media session connector so that media button events reach
     * onMediaButtonEvent; the audio itself plays through the VLC player.
     */
    private var connectorPlayer: SimpleExoPlayer? = null
    /**
     * Returned from onBind; clients call getService on it to reach this instance.
     */
    private val binder = MyBinder()
    /**
     * Bound to the main looper in onCreate.
     */
    var handler: Handler? = null

    /**
     * Builds an ExoPlayer progressive source for the given path, parsed as a URI.
     */
    private fun getMediaSource(path: String): MediaSource {
        val dataSourceFactory = DefaultDataSourceFactory(
            this, "exoplayer-codelab"
        )
        return ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(
            MediaItem.fromUri(
                Uri.parse(
                    path
                )
            )
        )
    }


    /**
     * Wraps a path in a VLC Media tied to libVLC, so libVLC has to be created before the first
     * call.
     */
    private fun getMedia(path: String): Media {
        return Media(
            libVLC,
            path
        )
    }




    /**
     * Setup order matters: the VLC player is created first, then the database observers that load
     * media into it, then the receiver that plays it, then the VLC event listener, and finally the
     * media session and the isPlaying observer that drives notifications.
     */
    override fun onCreate() {
        super.onCreate()
        handler = Handler(mainLooper)

        val renderersFactory =
            DefaultRenderersFactory(this).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        val vlcOptions = ArrayList<String>()
        vlcOptions.add("-vvv")
        try {
            libVLC = LibVLC(this, vlcOptions)
            mediaPlayer = MediaPlayer(libVLC)
        } catch (ex: Throwable) {
            val delay = 1000L
            // Retry the LibVLC setup once after a short delay
            Handler().postDelayed({
                try {
                    libVLC = LibVLC(this, vlcOptions)
                    mediaPlayer = MediaPlayer(libVLC)
                } catch (ex: Throwable) {
                    sendBroadcast(Intent("7"))
                }
            }, delay)
        }
        // Both LiveData objects come from the same DAO, filtered by the "audio" type.
        queue = VionDatabase.getInstance(this).DAO.getQueue("audio")
        currentSong = VionDatabase.getInstance(this).DAO.getIsPlaying("audio")
        // The empty observer is still needed, because LiveData only updates its value while
        // observed, and gotoNext, gotoPrevious and selectShuffled read queue.value directly.
        queue?.observe(this, androidx.lifecycle.Observer { list -> })
        currentSong?.observe(this, object : androidx.lifecycle.Observer<ModelGenericFile?> {
            override fun onChanged(modelGenericFile: ModelGenericFile?) {

                VionUtils.log("current song changed " + modelGenericFile?.path)

                // A null song or a null path is ignored; previousPath is also left unchanged in
                // those cases.
                if (modelGenericFile != null) {
                    val path = modelGenericFile.path
                    if (path != null) {
                        // Example: if song A is emitted, then A again after its play count
                        // changes, the second emission skips this block, so playback is not
                        // restarted.
                        if (previousPath != path) {
                            val media = getMedia(path)
                            mediaPlayer?.setMedia(media)
                            // Releases this method's handle on the Media once the player has been
                            // given it.
                            media.release()
                            // Starts the newly loaded track through the receiver's "111" branch,
                            // which requests audio focus first.
                            sendBroadcast(Intent("111"))
                            // Counts the play on the IO dispatcher, away from the main thread
                            // where this observer runs.
                            CoroutineScope(Dispatchers.IO).launch {
                                VionDatabase.getInstance(this@CustomMusicService).DAO.incrementPlayedTimes(path)
                            }
                        }
                        previousPath = path
                    }
                }
            }
        })

        // Actions sent by the notification buttons, media keys and the player itself
        val intentFilter = IntentFilter()
        intentFilter.addAction("111")
        intentFilter.addAction("222")
        intentFilter.addAction("333")
        intentFilter.addAction("444")
        intentFilter.addAction("5555")
        intentFilter.addAction("6")
        intentFilter.addAction("15")
        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        broadcastReceiver = MyBroadcastReceiver()
        // Because the receiver is registered for these actions, broadcasts sent by the
        // notification PendingIntents and by the service itself both arrive in
        // MyBroadcastReceiver.
        registerReceiver(broadcastReceiver, intentFilter)

        // On every VLC event, the actual player state is compared with isPlaying, and a change is
        // posted only when they differ. Because postValue is asynchronous, isPlaying.value can lag
        // behind what was last posted.
        mediaPlayer?.setEventListener { event ->
            if (mediaPlayer != null && mediaPlayer!!.isPlaying
                && isPlaying.value == false
            ) {
                isPlaying.postValue(true)
                sendBroadcast(Intent("7"))
                sendBroadcast(Intent("53"))
            } else if (isPlaying.value == true && mediaPlayer != null) {
                if (!mediaPlayer!!.isPlaying) {
                    isPlaying.postValue(false)
                }
            }
            when (event.type) {
                MediaPlayer.Event.EndReached -> {
                    // The repeat setting decides what follows the end of a track: 1 moves to the
                    // next queue entry, 2 reloads the same media and plays it, 3 picks a random
                    // entry, and 4 reloads the media without playing it. Any other value stops at
                    // the end.
                    when (VionUtils.getRepeat(this)) {
                        1 -> {
                            gotoNext()
                        }
                        2 -> {
                            if (mediaPlayer != null) {
                                mediaPlayer?.setMedia(mediaPlayer?.media)
                                mediaPlayer?.play()
                            }
                        }
                        3 -> {
                            selectShuffled()
                        }
                        4 -> {
                            mediaPlayer?.setMedia(mediaPlayer?.media)
                        }
                    }
                }
                MediaPlayer.Event.EncounteredError -> {
                    VionUtils.showToast(this, "Sorry, Can't play this video !")
                    // The "6" broadcast is handled by the receiver's killService branch, so a
                    // playback error shuts the service down.
                    sendBroadcast(Intent("6"))
                }
                MediaPlayer.Event.TimeChanged -> {
                    playerPosition.postValue(mediaPlayer?.time)
                }
                MediaPlayer.Event.SeekableChanged -> {
                    if (mediaPlayer != null && !mediaPlayer!!.isSeekable) {
                        isSeekable.postValue(false)
                    } else {
                        isSeekable.postValue(true)
                    }
                }
                MediaPlayer.Event.LengthChanged -> {
                    duration.postValue(mediaPlayer?.length)
                }
            }
        }
        mediaSession =
            MediaSessionCompat(
                this,
                "Vion"
            )
        notificationManager = NotificationManagerCompat.from(this)
        mediaSession?.release()
        mediaSession = MediaSessionCompat(this, getString(R.string.app_name))
        // The connector links the session to the ExoPlayer and routes media button intents to this
        // class's onMediaButtonEvent.
        val connector = MediaSessionConnector(mediaSession!!)
        connector.setMediaButtonEventHandler(this)
        connectorPlayer = SimpleExoPlayer.Builder(this).build()
        connector.setPlayer(connectorPlayer)
        // Both branches keep the session active; only the notification differs, and the playing
        // one also puts the service in the foreground.
        isPlaying.observe(this, object : androidx.lifecycle.Observer<Boolean> {
            override fun onChanged(playing: Boolean) {
                if (playing) {
                    mediaSession?.isActive = true
                    showPlayingNotification()
                } else {
                    mediaSession?.isActive = true
                    showPausedNotification()
                }
            }
        })
    }

    /**
     * Shows nothing when there is no current song. Action indices 0, 1 and 2 (Previous, Play,
     * Next) appear in the compact view, while Close appears only in the expanded view.
     */
    private fun showPausedNotification() {
        val song = currentSong?.value ?: return
        val name = song.name
        val  plays= "played ${song.timesPlayed} times"
        val icon = BitmapFactory.decodeResource(
            resources,
            R.drawable.app_icon_inverted
        )
        val builder = NotificationCompat.Builder(this, "Now playing")
            .setSmallIcon(R.drawable.ic_pause)
            .setContentTitle(name)
            .setContentText(plays)
            .setLargeIcon(icon)
            .addAction(
                R.drawable.ic_previous, "Previous",
                getPreviousIntent(this)
            )
            .addAction(
                R.drawable.ic_play, "Play",
                getPlayIntent(this)
            )
            .addAction(
                R.drawable.ic_next, "Next",
                getNextIntent(this)
            )
            .addAction(
                R.drawable.ic_close, "Close",
                getCloseIntent(this)
            )

        val notification = builder
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(0, 1, 2)
                    .setMediaSession(mediaSession?.sessionToken)
            ).setContentIntent(getContentIntent(this))
            .setSubText(song.folderName)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setSound(null)
            .build()

        // Uses notification id 1, the same one as the playing notification, so the two replace
        // each other.
        notificationManager?.notify(1, notification)
        // The false argument leaves the service out of the foreground state while keeping the
        // paused notification on screen.
        stopForeground(false)

    }

    /**
     * Same layout as the paused notification, except that the middle action is Pause and the
     * service is promoted to the foreground with id 1.
     */
    private fun showPlayingNotification() {
        val song = currentSong?.value ?: return
        val name = song.name
        val  plays= "played ${song.timesPlayed} times"
        val icon = BitmapFactory.decodeResource(
            resources,
            R.drawable.app_icon_inverted
        )
        val builder = NotificationCompat.Builder(this, "Now playing")
            .setSmallIcon(R.drawable.ic_play)
            .setContentTitle(name)
            .setContentText(plays)
            .setLargeIcon(icon)
            .addAction(
                R.drawable.ic_previous, "Previous",
                getPreviousIntent(this)
            )
            .addAction(
                R.drawable.ic_pause, "Pause",
                getPauseIntent(this)
            )
            .addAction(
                R.drawable.ic_next, "Next",
                getNextIntent(this)
            )
            .addAction(
                R.drawable.ic_close, "Close",
                getCloseIntent(this)
            )
        val notification = builder
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(0, 1, 2)
                    .setMediaSession(mediaSession!!.sessionToken)
            ).setContentIntent(getContentIntent(this))
            .setSubText(song.folderName)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setSound(null)
            .build()
        notificationManager?.notify(1, notification)
        startForeground(1, notification)
    }

    /**
     * The superclass call is kept for LifecycleService, and its result is replaced with this
     * service's binder.
     */
    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        return binder
    }

    /**
     * Exceptions from unregistering or from releasing the player are swallowed, so the session,
     * the ExoPlayer and libVLC are still released afterwards.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            unregisterReceiver(broadcastReceiver)
            if (mediaPlayer != null) {
                mediaPlayer?.pause()
                mediaPlayer?.release()
            }
        } catch (ex: Exception) {
        }
        mediaSession?.release()
        connectorPlayer?.release()
        libVLC?.release()
    }

    /**
     * Does not touch the player directly: it broadcasts pause or play, so audio focus is handled
     * by the receiver. Nothing happens while mediaPlayer is null.
     */
    fun toggle() {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer!!.isPlaying) {
                    sendBroadcast(Intent("222"))
                } else {
                    sendBroadcast(Intent("111"))
                }
            }
        } catch (ex: Exception) {
        }

    }

    /**
     * Runs on the IO dispatcher and finds the first queue entry whose id matches the current song.
     * Example: with 3 entries and the current song at index 1, index 2 is marked as playing; at
     * index 2 the next index would be 3, which is not less than 3, so nothing changes. The
     * currentSong observer then loads the marked entry.
     */
    fun gotoNext() {
        CoroutineScope(Dispatchers.IO).launch {
            if (currentSong != null && currentSong!!.value != null && queue != null
                && queue!!.value != null
            ) {
                var curIndex: Int
                val size = queue!!.value!!.size
                curIndex = -1
                for (i in 0 until size) {
                    if (currentSong!!.value!!.id != queue!!.value!![i].id) {
                        continue
                    }
                    curIndex = i
                    break
                }
                if (curIndex != -1) {
                    curIndex++
                    if (curIndex < queue!!.value!!.size) {
                        try {
                            QueueUpdater.setIsPlaying(
                                this@CustomMusicService,
                                queue!!.value!![curIndex],
                                null
                            )
                        } catch (ex: Exception) {

                        }

                    }
                }
            }
        }
    }


    /**
     * The random index covers the whole queue, so the current song can be picked again; then
     * previousPath is cleared, so the observer loads and plays it again.
     */
    fun selectShuffled() {
        CoroutineScope(Dispatchers.IO).launch {
            if (queue != null && queue!!.value != null) {
                // randomOrNull returns null for an empty queue, which ends the coroutine without
                // changing anything.
                val random = (0 until queue!!.value!!.size).randomOrNull() ?: return@launch
                if (currentSong != null && currentSong!!.value != null && queue != null
                    && queue!!.value != null
                ) {
                    try {
                        if (queue!!.value!![random].id == currentSong!!.value!!.id) previousPath = null
                        QueueUpdater.setIsPlaying(
                            this@CustomMusicService,
                            queue!!.value!![random],
                            null
                        )
                    } catch (ex: Exception) {

                    }

                }
            }
        }
    }

    /**
     * Mirrors gotoNext in the other direction: the entry just before the match is marked as
     * playing, and nothing changes when the match is at index 0.
     */
    fun gotoPrevious() {
        CoroutineScope(Dispatchers.IO).launch {
            if (currentSong != null && currentSong!!.value != null && queue != null
                && queue!!.value != null
            ) {
                var curIndex: Int
                val size = queue!!.value!!.size
                curIndex = -1
                // The last matching entry in the queue wins
                for (i in 0 until size) {
                    if (currentSong!!.value!!.id != queue!!.value!![i].id) {
                        continue
                    }
                    curIndex = i
                }
                if (curIndex != -1) {
                    curIndex--
                    if (curIndex > -1) {
                        try {
                            QueueUpdater.setIsPlaying(
                                this@CustomMusicService,
                                queue!!.value!![curIndex],
                                null
                            )
                        } catch (ex: Exception) {

                        }

                    }
                }
            }
        }
    }

    inner class MyBinder : Binder() {
        fun getService(): CustomMusicService {
            return this@CustomMusicService
        }
    }


    /**
     * Left empty, so removing the task adds no handling of its own here.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
    }


    /**
     * Pause and release are in separate try blocks, so a failure while pausing still releases the
     * player, and the released player is dropped. stopForeground(true) also removes the notification.
     */
    fun killService() {

        try {
            if (mediaPlayer != null) {
                mediaPlayer?.pause()
            }
        } catch (ex:Throwable){

        }
        try {
            if (mediaPlayer != null) {
                mediaPlayer?.release()
                mediaPlayer = null
            }
        } catch (ex: Throwable) {
        }

        stopForeground(true)
        stopSelf()
    }


    /**
     * Central handler for every playback command; each branch ends in a player call, a focus
     * change or one of the navigation methods.
     */
    inner class MyBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                // Unplugging headphones pauses playback through the same "222" branch as the Pause
                // button.
                AudioManager.ACTION_AUDIO_BECOMING_NOISY -> {
                    VionUtils.showToast(
                        this@CustomMusicService,
                        "Handset detached"
                    )
                    sendBroadcast(Intent("222"))
                }

                "111" -> {
                    // A new focus request is built on each play and stored in focusRequest, so a
                    // later pause gives up the most recent request.
                    audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    playbackAttributes = AudioAttributesCompat.Builder()
                        .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                        .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
                        .build()
                    // With setWillPauseWhenDucked(true), ducking is reported to onAudioFocusChange
                    // instead of the system lowering the volume; it pauses there like a transient
                    // loss.
                    focusRequest = AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(playbackAttributes!!)
                        .setWillPauseWhenDucked(true)
                        .setOnAudioFocusChangeListener(this@CustomMusicService)
                        .build()

                    val result = AudioManagerCompat.requestAudioFocus(audioManager!!, focusRequest!!)

                    // Playback starts only if focus is granted; otherwise the player stays as it
                    // is and only a toast is shown.
                    if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        mediaPlayer?.play()
                    } else {
                        VionUtils.showToast(
                            this@CustomMusicService,
                            "audio focus not granted"
                        )
                    }
                }

                "222" -> {
                    try {
                        if (mediaPlayer != null) {
                            mediaPlayer?.pause()
                        }
                    } catch (ex: Throwable) {
                    }
                    // A normal pause gives up audio focus. When playOnFocus is set by a transient
                    // loss, the request is kept so that AUDIOFOCUS_GAIN can still arrive.
                    if (!playOnFocus && audioManager != null && focusRequest != null
                    ) {
                        AudioManagerCompat.abandonAudioFocusRequest(audioManager!!, focusRequest!!)
                    }
                }

                "333" -> {
                    // Media keys and the toggle PendingIntent land here, and the choice between
                    // play and pause is made from the player's current state.
                    toggle()
                }

                "444" -> {
                    VionUtils.log("action previous")
                    gotoPrevious()
                }

                "5555" -> {
                    VionUtils.log("action next")
                    gotoNext()
                }

                "15" -> {
                    // Only logs; playback is not changed.
                    VionUtils.log("ACTION VOLUME DOWN NOW")
                }

                "6" -> {
                    // Close from the notification and any playback error both end here.
                    killService()
                }
            }

        }


    }

    /**
     * AUDIOFOCUS_GAIN resumes only when the pause came from a transient loss, then clears the
     * flag. A permanent loss clears the flag before pausing, so the "222" handler gives up focus.
     */
    override fun onAudioFocusChange(focusChange: Int) {

        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                if (playOnFocus) {
                    sendBroadcast(Intent("111"))
                }
                playOnFocus = false
            }
            // playOnFocus is set before the pause broadcast, so the "222" handler keeps focus and
            // the later AUDIOFOCUS_GAIN resumes.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                playOnFocus = true
                sendBroadcast(Intent("222"))
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                playOnFocus = false
                sendBroadcast(Intent("222"))
            }
        }
    }

    /**
     * Handles only key releases, so one press of a button sends one broadcast. Play, play/pause
     * and pause all map to the toggle, so a PLAY key while playing pauses. Any intent that carries
     * a KeyEvent, including key presses and unlisted keys, returns true and counts as handled.
     */
    override fun onMediaButtonEvent(
        player: Player,
        controlDispatcher: ControlDispatcher,
        mediaButtonEvent: Intent
    ): Boolean {
        val event = mediaButtonEvent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
        if (event != null) {
            if (event.action == KeyEvent.ACTION_UP) {
                when (event.keyCode) {
                    KeyEvent.KEYCODE_MEDIA_PLAY,
                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                    KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                        sendBroadcast(Intent("333"))
                    }
                    KeyEvent.KEYCODE_MEDIA_NEXT -> {
                        sendBroadcast(Intent("5555"))
                    }
                    KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                        sendBroadcast(Intent("444"))
                    }
                }
            }
            VionUtils.log("onStartCommand $event")
            return true
        }
        return false
    }

    companion object {
        /**
         * FLAG_IMMUTABLE exists only from API 23, so older versions pass no flags.
         */
        val immutable: Int
            get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_IMMUTABLE
            } else {
                0
            }

        /**
         * Opens MusicActivity from the notification; FLAG_ACTIVITY_NEW_TASK is set because the
         * launch does not come from an activity.
         */
        fun getContentIntent(context: Context): PendingIntent {
            val intent = Intent(context, MusicActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return PendingIntent.getActivity(
                context,
                1, intent, immutable

            )
        }

        /**
         * Every broadcast PendingIntent uses request code 1 and differs only by action; since the
         * action takes part in intent matching, each action still gets its own PendingIntent.
         */
        fun getPauseIntent(context: Context): PendingIntent {
            val intent = Intent()
            intent.setAction("222")
            return PendingIntent.getBroadcast(
                context,
                1, intent, immutable
            )
        }

        fun getPlayIntent(context: Context): PendingIntent {
            val intent = Intent()
            intent.setAction("111")
            return PendingIntent.getBroadcast(
                context,
                1, intent, immutable

            )
        }

        /**
         * Sends "333", which the receiver turns into toggle().
         */
        fun getToggleIntent(context: Context): PendingIntent {
            val intent = Intent()
            intent.setAction("333")
            return PendingIntent.getBroadcast(
                context,
                1, intent, immutable
            )
        }

        fun getPreviousIntent(context: Context): PendingIntent {
            val intent = Intent()
            intent.setAction("444")
            return PendingIntent.getBroadcast(
                context,
                1, intent, immutable
            )
        }

        fun getNextIntent(context: Context): PendingIntent {
            val intent = Intent()
            intent.setAction("5555")
            return PendingIntent.getBroadcast(
                context,
                1, intent, immutable
            )
        }

        /**
         * Same action as getKillServiceIntent, so both resolve to the same PendingIntent and both
         * lead to killService.
         */
        fun getCloseIntent(context: Context): PendingIntent {
            val intent = Intent()
            intent.setAction("6")
            return PendingIntent.getBroadcast(
                context,
                1, intent, immutable
            )
        }

        /**
         * Produces the same "6" broadcast as getCloseIntent.
         */
        fun getKillServiceIntent(context: Context): PendingIntent {
            val intent = Intent()
            intent.setAction("6")
            return PendingIntent.getBroadcast(
                context,
                1, intent, immutable
            )
        }
    }
}
