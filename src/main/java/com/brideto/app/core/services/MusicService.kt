/*
 * Plays the "audio" queue from the app database through an ExoPlayer inside a bound lifecycle
 * service, and publishes player state, position, play flag and timeline as LiveData. Notification
 * buttons, media buttons, audio-focus changes and toggle all send action broadcasts, which
 * MyBroadcastReceiver turns into play, pause, next, previous or close. Next, previous and shuffle
 * never load a track themselves: they mark a queue entry as playing through QueueUpdater, and the
 * currentSong observer then loads that path when it differs from previousPath. Player listener
 * callbacks refresh the notification, start position polling and apply the repeat mode when a
 * track ends.
 */
package com.brideto.app.core.services

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.net.Uri
import android.os.Binder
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

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource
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

/**
 * Implements the focus listener and the media button handler itself, so the service instance is
 * passed both to the focus request and to the MediaSessionConnector.
 */
class MusicService : LifecycleService(), AudioManager.OnAudioFocusChangeListener, MediaSessionConnector.MediaButtonEventHandler {

    /**
     * Assigned in onCreate and unregistered in onDestroy.
     */
    private lateinit var broadcastReceiver: MyBroadcastReceiver
    /**
     * Created in onCreate and released either by the "6" action or by onDestroy.
     */
    var exoPlayer: ExoPlayer? = null
    /**
     * Database entry currently flagged as playing. Observing it is the only path by which a new
     * track reaches the player.
     */
    var currentSong: LiveData<ModelGenericFile?>? = null
    /**
     * Bound to the main looper and used only for the position polling runnable.
     * removeCallbacksAndMessages(null) clears every pending post.
     */
    var handler: Handler? = null
    /**
     * gotoNext, gotoPrevious and selectShuffled read value from this field, so it must stay
     * observed to hold current data.
     */
    var queue: LiveData<List<ModelGenericFile>>? = null
    /**
     * Set only when the "111" action is handled. It stays null until the first play, which is why
     * the pause branch checks it.
     */
    internal var audioManager: AudioManager? = null
    private var playbackAttributes: AudioAttributesCompat? = null
    /**
     * Kept so the pause branch abandons the same request that the play branch made.
     */
    private var focusRequest: AudioFocusRequestCompat? = null
    /**
     * True only between a transient focus loss and the next focus gain. While true, pausing keeps
     * the focus request.
     */
    private var playOnFocus = false

    private var notificationManager: NotificationManagerCompat? = null
    private var mediaSession: MediaSessionCompat? = null
    /**
     * Path last loaded into the player. Setting it to null makes the observer reload even when the
     * path has not changed.
     */
    internal var previousPath: String? = null
    private val binder = MyBinder()
    /**
     * Updated with postValue, so the updates are safe from any thread. Bound clients read these
     * fields through the service returned by MyBinder.
     */
    val playerState = MutableLiveData<Int>()
    val playerPosition = MutableLiveData<Long?>()
    val playerPlayWhenReady = MutableLiveData<Boolean>()
    val playerTimeline = MutableLiveData<Timeline>()

    /**
     * Returned from onBind so in-process clients can reach this service instance directly.
     */
    inner class MyBinder : Binder() {
        fun getService(): MusicService {
            return this@MusicService
        }
    }


    inner class MyBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // A null intent or a null action ends handling without any effect.
            val action = intent?.action ?: return
            when (action) {
                AudioManager.ACTION_AUDIO_BECOMING_NOISY -> {
                    VionUtils.showToast(this@MusicService, "Handset detached")
                    // Sends the pause action instead of pausing directly, so unplugging goes
                    // through the same path, including the focus abandon.
                    sendBroadcast(Intent("222"))
                }
                "111" -> {
                    // Play builds new attributes and a new focus request on every call, then
                    // starts playback only if the system grants focus.
                    audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager?
                    playbackAttributes = AudioAttributesCompat.Builder()
                        .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                        .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
                        .build()
                    // The run block returns the builder in both branches, so the chain continues
                    // whether or not attributes are set.
                    focusRequest = AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
                        .run {
                            if (playbackAttributes != null) {
                                setAudioAttributes(playbackAttributes!!)
                            } else {
                                this
                            }
                        }
                        .setWillPauseWhenDucked(true)
                        .setOnAudioFocusChangeListener(this@MusicService)

                        .build()
                    // When focus is denied, a toast is shown and playWhenReady stays unchanged.
                    if (AudioManagerCompat.requestAudioFocus(audioManager!!, focusRequest!!)
                        == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                    ) {
                        exoPlayer?.playWhenReady = true
                    } else {
                        VionUtils.showToast(this@MusicService, "audio focus not granted")
                    }
                }
                "222" -> {
                    exoPlayer?.playWhenReady = false
                    // Focus is kept while playOnFocus is true so the later gain can resume
                    // playback. The null checks cover a pause that arrives before any play has
                    // built a request.
                    if (!playOnFocus && audioManager != null && focusRequest != null) {
                        AudioManagerCompat.abandonAudioFocusRequest(audioManager!!, focusRequest!!)
                    }

                }
                "333" -> {
                    // toggle sends play or pause as a broadcast, so the request ends in one of the
                    // branches above.
                    toggle()
                }
                "15" -> {
                    VionUtils.log("ACTION VOLUME DOWN NOW")
                }
                "6" -> {
                    // Close stops playback, drops the foreground notification, releases the player
                    // and stops the service, after which onDestroy runs.
                    exoPlayer?.playWhenReady = false
                    stopForeground(true)
                    exoPlayer?.release()
                    this@MusicService.stopSelf()
                }
                "5555" -> {
                    VionUtils.log("action next")
                    gotoNext()
                }
                "444" -> {
                    VionUtils.log("action previous")
                    gotoPrevious()
                }
                else -> {
                }
            }
        }
    }


    /**
     * The player must exist before the currentSong observer is attached, because the observer's
     * first emission already calls setMediaSource on it.
     */
    override fun onCreate() {
        super.onCreate()
        handler = Handler(mainLooper)
        val renderersFactory = DefaultRenderersFactory(this)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        exoPlayer = SimpleExoPlayer.Builder(this, renderersFactory).build()
        queue = VionDatabase.getInstance(this).DAO.getQueue("audio")
        currentSong = VionDatabase.getInstance(this).DAO.getIsPlaying("audio")
        // The empty observer keeps the queue LiveData active for the service's lifecycle, so its
        // value stays current for the navigation methods.
        queue?.observe(this, Observer {})
        currentSong?.observe(this, Observer {
            VionUtils.log("current song changed " + it?.path)

            if (it != null) {
                if (it.path != null) {
                    // Re-emissions with the same path leave the loaded source and the position
                    // untouched. playWhenReady persists across setMediaSource, so a track change
                    // while playing starts the new track at once.
                    if (previousPath != it.path!!){
                        exoPlayer?.setMediaSource(getMediaSource(it.path!!))
                        exoPlayer?.prepare()
                        try {
                            // Increments the play count for the newly loaded path on the IO
                            // dispatcher, off the main thread.
                            CoroutineScope(Dispatchers.IO).launch {
                                VionDatabase.getInstance(this@MusicService).DAO.incrementPlayedTimes(it.path!!)
                                VionUtils.log("tried to increment timespalyed " + it.path)
                            }
                        } catch (e: Throwable) {
                            VionUtils.log("ERRRRRRRRRRRRR " + e.message)
                        }
                    }
                    // Recorded even when unchanged, so the next emission is compared against this
                    // path.
                    previousPath = it.path!!
                }
            }
        })

        // Lists every action that the receiver's when block handles.
        val filter = IntentFilter().also {
            it.addAction("111")
            it.addAction("222")
            it.addAction("333")
            it.addAction("444")
            it.addAction("5555")
            it.addAction("6")
            it.addAction("15")
            it.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        }
        broadcastReceiver = MyBroadcastReceiver()
        registerReceiver(broadcastReceiver, filter)
        exoPlayer?.addListener(object : Player.EventListener {
            // Fires when either playWhenReady or the playback state changes, so the notification
            // and polling follow both.
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                playerState.postValue(playbackState)
                playerPlayWhenReady.postValue(playWhenReady)
                // While playing, this broadcasts "7", starts position polling, and shows the
                // notification in the foreground.
                if (playWhenReady) {
                    sendBroadcast(Intent("7"))
                    startPositionUpdates()
                    showPlayingNotification()
                } else {
                    // Stops position polling by clearing every pending post on the handler.
                    handler?.removeCallbacksAndMessages(null)
                    showPausedNotification()
                }
                if (playbackState == Player.STATE_ENDED) {
                    // Repeat modes: 0 stops, 1 advances (doing nothing after the last entry), 2
                    // replays from 0, and 3 picks a random entry.
                    when (VionUtils.getRepeat(this@MusicService)) {
                        0 -> {
                        }
                        1 -> {
                            gotoNext()
                        }
                        2 -> {
                            exoPlayer?.seekTo(0L)
                            exoPlayer?.playWhenReady = true
                        }
                        3 -> {
                            selectShuffled()
                        }
                    }
                }
            }

            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                playerTimeline.postValue(timeline)
            }

            override fun onPositionDiscontinuity(reason: Int) {
                // Publishes 0 instead of C.TIME_UNSET when the position is not yet known.
                if (exoPlayer?.currentPosition == C.TIME_UNSET) {
                    playerPosition.postValue(0L)
                } else {
                    playerPosition.postValue(exoPlayer?.currentPosition)
                }
            }
        })
        //------------------------------------------------Media Session-----------------------------------------------------
        mediaSession = MediaSessionCompat(this, "Vion")
        notificationManager = NotificationManagerCompat.from(this)
        // The connector keeps the session in sync with ExoPlayer and passes media button intents
        // to onMediaButtonEvent before its own handling.
        val mediaSessionConnector: MediaSessionConnector = MediaSessionConnector(mediaSession!!)
        mediaSessionConnector.setMediaButtonEventHandler(this)
        mediaSessionConnector.setPlayer(exoPlayer)
    }

    //------------------------------------------------Notification methods -----------------------------------------------------------------------------------
    private fun showPausedNotification(){
        // Shows nothing while no song is flagged as playing.
        val model = currentSong?.value ?: return
        val title: String? = model.name
        val content: String = "played ${model.timesPlayed} times"
        val largeIcon: Bitmap? =
            BitmapFactory.decodeResource(resources, R.drawable.app_icon_inverted)
        val notification = NotificationCompat.Builder(this, "Now playing")
            .setSmallIcon(R.drawable.ic_pause)
            .setContentTitle(title)
            .setContentText(content)
            .setLargeIcon(largeIcon)
            .addAction(R.drawable.ic_previous, "Previous", getPreviousIntent(this))
            .addAction(R.drawable.ic_play, "Play", getPlayIntent(this))
            .addAction(R.drawable.ic_next, "Next", getNextIntent(this))
            .addAction(R.drawable.ic_close, "Close", getCloseIntent(this))
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(0, 1, 2)
                    .setMediaSession(mediaSession?.sessionToken)
            )
            .setContentIntent(getContentIntent())
            .setSubText(model.folderName)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setSound(null)
            .build()
        // Both notification methods use id 1, the same id passed to startForeground, so each one
        // replaces the other.
        notificationManager?.notify(1, notification)
        stopForeground(false)
    }


    /**
     * Same as the paused notification, but with a Pause action. It also promotes the service to
     * the foreground with notification id 1.
     */
    private fun showPlayingNotification(){
        val model: ModelGenericFile = currentSong?.value ?: return
        val title: String? = model.name
        val content: String = "played ${model.timesPlayed} times"
        val largeIcon: Bitmap? =
            BitmapFactory.decodeResource(resources, R.drawable.app_icon_inverted)
        val notification = NotificationCompat.Builder(this, "Now playing")
            .setSmallIcon(R.drawable.ic_play)
            .setContentTitle(title)
            .setContentText(content)
            .setLargeIcon(largeIcon)
            .addAction(R.drawable.ic_previous, "Previous", getPreviousIntent(this))
            .addAction(R.drawable.ic_pause, "Pause", getPauseIntent(this))
            .addAction(R.drawable.ic_next, "Next", getNextIntent(this))
            .addAction(R.drawable.ic_close, "Close", getCloseIntent(this))
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(0, 1, 2)
                    .setMediaSession(mediaSession!!.sessionToken)
            )
            .setContentIntent(getContentIntent())
            .setSubText(model.folderName)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setSound(null)
            .build()
        notificationManager?.notify(1, notification)
        startForeground(1, notification)
    }

    /**
     * Opens MusicActivity from the notification. NEW_TASK is added because the start comes from
     * outside an activity.
     */
    private fun getContentIntent(): PendingIntent? {
        val intent: Intent = Intent(this, MusicActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return PendingIntent.getActivity(this, 1, intent, 0)
    }


   /**
    * Builds a progressive source for a single URI parsed from the stored path. The string argument
    * is the user agent.
    */
   internal fun getMediaSource(path : String): MediaSource {
        val dataSourceFactory: DataSource.Factory = DefaultDataSourceFactory(this,
            "exoplayer-codelab")
        return ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(MediaItem.fromUri(Uri.parse(path)))
    }



    /**
     * Takes no action when the task is removed.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
    }


    override fun onBind(intent: Intent): IBinder? {
        // LifecycleService needs super.onBind to move its lifecycle forward; the binder is then
        // handed to the client.
        super.onBind(intent)
        return binder
    }

    override fun onDestroy() {
        // super.onDestroy moves the lifecycle to destroyed, which detaches the observers before
        // the player and session are released.
        super.onDestroy()
        VionUtils.log("ondestroy music srevies")
        handler?.removeCallbacksAndMessages(null)
        exoPlayer?.playWhenReady = false
        exoPlayer?.release()
        mediaSession?.release()
        unregisterReceiver(broadcastReceiver)
    }


    /**
     * Chooses between the play and pause actions based on playWhenReady, so focus handling still
     * runs.
     */
    fun toggle() {
        try {
            if (exoPlayer != null) {
                if (exoPlayer!!.playWhenReady) {
                    sendBroadcast(Intent("222"))
                } else {
                    sendBroadcast(Intent("111"))
                }
            }
        } catch (e: Exception) {
        }

    }


    /**
     * Finds the first queue index whose id matches the current song and marks the following entry
     * as playing. For ids [4, 9, 7], current 9 gives index 1, so entry 7 plays. Current 7 gives
     * index 3, which is not below 3, so nothing happens. A current song absent from the queue also
     * does nothing.
     */
    fun gotoNext(){
        CoroutineScope(Dispatchers.IO).launch {
            if (currentSong == null || currentSong?.value == null || queue == null || queue?.value == null) {
                return@launch
            }
            var compareIndex = -1
            for (i in 0 until queue?.value!!.size) {
                if (currentSong!!.value!!.id == queue!!.value!![i].id) {
                    compareIndex = i
                    break
                }
            }
            val nextIndex = compareIndex + 1
            if (compareIndex != -1 && nextIndex < queue!!.value!!.size) {
                try {
                    val file : ModelGenericFile = queue!!.value!![nextIndex]
                    // Only updates the database. The currentSong observer then loads the new path.
                    QueueUpdater.setIsPlaying( this@MusicService, file, null)
                } catch (e: Exception) {
                }

            }
        }
    }

    /**
     * Marks a random queue entry as playing, returning early when the queue or the current song is
     * missing.
     */
    fun selectShuffled() {
        CoroutineScope(Dispatchers.IO).launch {
            val min = 0
            val max = queue?.value?.size ?: return@launch
            // The pick may land on the current song again, which previousPath's reset below
            // reloads. With 5 entries the index is drawn from 0 to 4; an empty queue draws nothing.
            val randomIndex = (min until max).randomOrNull() ?: return@launch
            if (currentSong == null || currentSong?.value == null || queue == null || queue?.value == null) {
                return@launch
            }
            try {
                val file : ModelGenericFile = queue!!.value!![randomIndex]
                // A pick equal to the current song clears previousPath, so the observer reloads
                // the track.
                if (file.id == currentSong?.value?.id) previousPath = null
                QueueUpdater.setIsPlaying(this@MusicService,
                    file,
                    null)
            } catch (e: Exception) {
            }
        }

    }

    /**
     * Without a break, the loop keeps the last matching index. For ids [4, 9, 7], current 9 gives
     * index 1, so entry 4 plays. Current 4 gives index -1, so nothing happens.
     */
    fun gotoPrevious(){
        CoroutineScope(Dispatchers.IO).launch {
            if (currentSong == null || currentSong?.value == null || queue == null || queue?.value == null) {
                return@launch
            }
            var compareIndex = -1
            for (i in 0 until queue?.value!!.size) {
                if (currentSong!!.value!!.id == queue!!.value!![i].id) {
                    compareIndex = i
                }
            }
            val previousIndex = compareIndex - 1
            if (compareIndex != -1 && previousIndex > -1) {
                try {
                    val file : ModelGenericFile = queue!!.value!![previousIndex]
                    QueueUpdater.setIsPlaying(this@MusicService, file, null)
                } catch (e: Exception) {
                }

            }
        }
    }


    fun startPositionUpdates() {
        // The first position update is posted 1000 ms after playback starts.
        handler?.postDelayed(positionUpdater, 1000)
    }

    // Publishes the playback position every second while playing
    private val positionUpdater: Runnable = object : Runnable {
        override fun run() {
            // The runnable stops rescheduling itself once playback is paused or the timeline is
            // empty. startPositionUpdates starts it again.
            if (playerPlayWhenReady.value == true && exoPlayer?.currentTimeline != Timeline.EMPTY) {
                playerPosition.postValue(exoPlayer?.currentPosition)
                handler?.postDelayed(this, 1000)
            }
        }
    }


    override fun onAudioFocusChange(focusChange: Int) {
        // Gain resumes playback only after a transient loss and then clears the flag.
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                if (playOnFocus) {
                    sendBroadcast(Intent("111"))
                }
                playOnFocus = false
            }
            // A transient loss keeps the focus request, so the later AUDIOFOCUS_GAIN resumes.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                playOnFocus = true
                sendBroadcast(Intent("222"))
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                // A permanent loss clears playOnFocus, so the pause branch abandons focus.
                playOnFocus = false
                sendBroadcast(Intent("222"))
            }
        }
    }

    /**
     * Returning true consumes the event, so the connector skips its default handling. Key-down
     * events are consumed but ignored, so each press acts once.
     */
    override fun onMediaButtonEvent(
        player: Player,
        controlDispatcher: ControlDispatcher,
        mediaButtonEvent: Intent
    ): Boolean {
        val keyEvent: KeyEvent? =
            mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)
        if (keyEvent != null) {
            if (keyEvent.action == KeyEvent.ACTION_UP) {
                when (keyEvent.keyCode) {
                    // Both the play key and the pause key toggle, based on the player's current
                    // state.
                    KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE -> {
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
            VionUtils.log("onStartCommand $keyEvent")
            return true
        }
        return false
    }

    /**
     * All of these share request code 1. Their differing actions keep them distinct
     * PendingIntents, because intent equality compares the action.
     */
    companion object {
        fun getPauseIntent(context: Context): PendingIntent {
            val pauseIntent = Intent()
            pauseIntent.action = "222"
            return PendingIntent.getBroadcast(context, 1, pauseIntent, 0)
        }

        fun getPlayIntent(context: Context): PendingIntent {
            val playIntent = Intent()
            playIntent.action = "111"
            return PendingIntent.getBroadcast(context, 1, playIntent, 0)
        }

        fun getToggleIntent(context: Context): PendingIntent {
            val toggleIntent = Intent()
            toggleIntent.action = "333"
            return PendingIntent.getBroadcast(context, 1, toggleIntent, 0)
        }

        fun getPreviousIntent(context: Context): PendingIntent {
            val previousIntent = Intent()
            previousIntent.action = "444"
            return PendingIntent.getBroadcast(context, 1, previousIntent, 0)
        }

        fun getNextIntent(context: Context): PendingIntent {
            val nextIntent = Intent()
            nextIntent.action = "5555"
            return PendingIntent.getBroadcast(context, 1, nextIntent, 0)
        }

        fun getCloseIntent(context: Context): PendingIntent {
            val closeIntent = Intent()
            closeIntent.action = "6"
            return PendingIntent.getBroadcast(context, 1, closeIntent, 0)
        }

        /**
         * Builds the same action as getCloseIntent, so it triggers the close branch of the
         * receiver.
         */
        fun getKillServiceIntent(context: Context): PendingIntent? {
            val stopServiceIntent = Intent()
            stopServiceIntent.action = "6"
            return PendingIntent.getBroadcast(context, 1, stopServiceIntent, 0)
        }
    }
}
