/*
 * Runs video playback as a bound, lifecycle-aware service: an ExoPlayer built in onCreate plays
 * whichever file the database marks as playing, and queue navigation writes a new playing file
 * through QueueUpdater instead of loading media directly. Play and pause requests travel as
 * broadcasts with short action strings to the inner receiver, which requests or abandons audio
 * focus before changing playWhenReady. The focus listener, notification buttons and toggle() all
 * feed that same receiver. Player state changes drive the foreground notification, the audio-track
 * list and the end-of-item repeat modes. A-B repeat keeps two marks and polls the position once a
 * second on a main-thread handler.
 */
package com.brideto.app.core.services

import android.app.Notification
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

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.SingleSampleMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.video.VideoListener
import com.brideto.app.ABRepeat.ABListener
import com.brideto.app.R
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.QueueUpdater
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.AudioTrackModel
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.interfaces.ThumbCallback
import com.brideto.app.tabVideo.VideoPlayerActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Implements the focus listener itself so the focus request built in the receiver can pass this
 * service as the callback target.
 */
class VideoService : LifecycleService(), AudioManager.OnAudioFocusChangeListener {

    /**
     * Receives the A and B marks whenever they are set or cleared; only setABListener assigns it.
     */
    private var abListener: ABListener? = null
    /**
     * Holds the "video" queue from the DAO, assigned in onCreate. gotoNext, gotoPrevious and
     * selectShuffled read only its current value.
     */
    var queue: LiveData<List<ModelGenericFile>>? = null
    /**
     * Broadcast action strings handled by MyBroadcastReceiver. The companion intent factories
     * repeat the same literals, so a change here must be mirrored there. For example, PAUSE_PLAYER
     * and getPauseIntent both use "2".
     */
    private val CLOSE_NOTIFICATION = "7"
    private val TOGGLE_PLAYBACK = "3"
    private val PAUSE_PLAYER = "2"
    private val REWIND = "10"
    private val ADVANCE = "9"
    private val STOP_BACKGROUND_PLAYING = "11"
    private val SCREEN_CAPTURE = "6"

    /**
     * Assigned only when a play request reaches the receiver. PAUSE_PLAYER checks it for null
     * before abandoning focus.
     */
    internal var audioManager: AudioManager? = null
    /**
     * Rebuilt on every play request, so abandoning focus always uses the most recent request.
     */
    private var focusRequest: AudioFocusRequestCompat? = null
    private var playbackAttributes: AudioAttributesCompat? = null
    private var notificationManager: NotificationManagerCompat? = null
    /**
     * Set to true after a transient focus loss so that regaining focus resumes playback. While it
     * is true, a pause keeps the focus request instead of abandoning it.
     */
    private var playOnFocus: Boolean = false

    /**
     * Holds the item the database flags as playing for "video". Its observer in onCreate is what
     * actually loads media into the player.
     */
    var currentGenericFile: LiveData<ModelGenericFile?>? = null
    /**
     * Null until onCreate. Rebuilt by refreshAudioTracks each time the player becomes ready.
     */
    var tracksList: ArrayList<AudioTrackModel>? = null
    var exoPlayer: ExoPlayer? = null
    private val PLAY_NEXT_NOTIFICATION = "5"
    private val PLAY_PREVIOUS_NOTIFICATION = "4"
    private val PLAY_NOTIFICATION = "1"
    /**
     * Bound to the main looper in onCreate and used only to schedule the ab runnable.
     */
    var handler: Handler? = null
    /**
     * A value of -1 means the mark is unset. The A-B loop seeks only when both marks are set.
     */
    var aTime: Long = -1
    var bTime: Long = -1
    /**
     * Receives the target position of every ADVANCE and REWIND seek.
     */
    val timeSeeked = MutableLiveData<Long>(0L)

    /**
     * Must be true for the loop to run. If it is false when a tick fires, ab clears both marks and
     * stops rescheduling itself.
     */
    val abRepeat: MutableLiveData<Boolean> = MutableLiveData(false)

    private var mediaSession: MediaSessionCompat? = null

    /**
     * Last path loaded into the player. It lets the observer ignore repeated emissions of the same
     * file. selectShuffled clears it to force a reload.
     */
    private var previousPath: String? = null

    /**
     * Notified when playback reaches its end, before the repeat mode is applied.
     */
    var playbackCallback: Companion.PlaybackCallback? = null

    /**
     * Returned from onBind so bound clients can call this service directly.
     */
    inner class VideoBinder : Binder() {
        val service: VideoService
            get() = this@VideoService
    }

    companion object {
        interface PlaybackCallback {
            fun onEndReached()
        }

        /**
         * Builds an implicit broadcast whose action "2" equals PAUSE_PLAYER, so the receiver
         * registered in onCreate handles it. All six factories use request code 1 with flags 0.
         * They still yield distinct PendingIntents because the action takes part in Intent
         * matching.
         */
        fun getPauseIntent(context: Context): PendingIntent? {
            val intent = Intent()
            intent.action = "2"
            return PendingIntent.getBroadcast(context, 1, intent, 0)
        }

        /**
         * Action "1" equals PLAY_NOTIFICATION, so the notification's Play button also goes through
         * the audio-focus request.
         */
        fun getPlayIntent(context: Context): PendingIntent? {
            val intent = Intent()
            intent.action = "1"
            return PendingIntent.getBroadcast(context, 1, intent, 0)
        }

        /**
         * Action "3" equals TOGGLE_PLAYBACK, which the receiver hands to toggle().
         */
        fun getToggleIntent(context: Context): PendingIntent? {
            val intent = Intent()
            intent.action = "3"
            return PendingIntent.getBroadcast(context, 1, intent, 0)
        }

        /**
         * Action "4" equals PLAY_PREVIOUS_NOTIFICATION, which leads to gotoPrevious().
         */
        fun getPreviousIntent(context: Context): PendingIntent? {
            val intent = Intent()
            intent.action = "4"
            return PendingIntent.getBroadcast(context, 1, intent, 0)
        }

        /**
         * Action "5" equals PLAY_NEXT_NOTIFICATION, which leads to gotoNext().
         */
        fun getNextIntent(context: Context): PendingIntent? {
            val intent = Intent()
            intent.action = "5"
            return PendingIntent.getBroadcast(context, 1, intent, 0)
        }

        /**
         * Action "7" equals CLOSE_NOTIFICATION, which leads to killService().
         */
        fun getCloseIntent(context: Context): PendingIntent? {
            val intent = Intent()
            intent.action = "7"
            return PendingIntent.getBroadcast(context, 1, intent, 0)
        }
    }

    /**
     * Shared between the player builder and refreshAudioTracks. onCreate sets its preferred text
     * language.
     */
    var trackSelector = DefaultTrackSelector()

    /**
     * Mirrors playWhenReady, meaning whether play is requested rather than whether frames are
     * advancing. It is posted from the player listener.
     */
    private val isPlaying = MutableLiveData<Boolean>(false)
    fun isPlaying(): MutableLiveData<Boolean> {
        return isPlaying
    }

    val playerPosition = MutableLiveData<Long>(0L)
    /**
     * Stays at -1 until the first video size callback arrives.
     */
    var videoWidth = -1
    var videoHeight = -1

    /**
     * Posted with the new width on every size change, so observers can react to it.
     */
    var vidWidth = MutableLiveData<Int>(0)

    private val binder = VideoBinder()

    // Loops playback between the A and B marks while A-B repeat is on
    val ab: Runnable = object : Runnable {
        // Checks abRepeat first. When repeat is off, it resets both marks, notifies the listener
        // and does not reschedule, which ends the loop. Otherwise it seeks to A once the position
        // reaches B, then reschedules itself after 1000 ms. Example: with A=5000 and B=12000, a
        // tick at 12400 seeks to 5000. Because the check runs once a second, playback can overrun
        // B by up to about a second.
        override fun run() {
            if (abRepeat.value == false) {
                aTime = -1
                bTime = -1
                abListener?.setATime(aTime)
                abListener?.setBTime(bTime)
                return
            }
            // With only one mark set, the runnable keeps polling without seeking.
            if (aTime != -1L && bTime != -1L)
                if ((exoPlayer?.currentPosition ?: 0L) >= bTime) {
                    exoPlayer?.seekTo(aTime)
                }
            handler?.postDelayed(this, 1000L)
        }
    }

    fun getMediaSource(path: String?): MediaSource {
        val dataSourceFactory = DefaultDataSourceFactory(
            this,
            "Vion"
        )
        val extractorsFactory = DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true)
        return ProgressiveMediaSource.Factory(dataSourceFactory)
            .setExtractorsFactory(extractorsFactory)
            .createMediaSource(Uri.parse("file://$path"))
    }

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private lateinit var broadcast: MyBroadcastReceiver

    /**
     * Marks a random queue entry as playing on an IO coroutine. The currentGenericFile observer
     * then loads it. Nothing happens when the queue value is null, empty, or when no file is
     * currently playing. Errors from setIsPlaying are swallowed.
     */
    fun selectShuffled() {
        CoroutineScope(Dispatchers.IO).launch {
            if (queue?.value?.size != null) {
                // Any index can be drawn, including the current one. In that case previousPath is
                // cleared, so the observer loads the same path again and playback restarts.
                var random = (0 until (queue?.value?.size ?: 0)).randomOrNull() ?: return@launch
                if (currentGenericFile?.value != null && queue?.value != null) {
                    if (queue?.value != null) {
                        try {
                            var file = queue?.value!![random]
                            if (file.id == currentGenericFile?.value?.id) previousPath = null
                            QueueUpdater.setIsPlaying(this@VideoService, file, null)
                        } catch (e: Exception) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Routes through broadcasts instead of setting playWhenReady directly. Play therefore requests
     * audio focus first, and pause may release it.
     */
    fun toggle() {
        try {
            exoPlayer?.let {
                if (it.playWhenReady) {
                    sendBroadcast(Intent(PAUSE_PLAYER))
                } else {
                    sendBroadcast(Intent(PLAY_NOTIFICATION))
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Finds the current file by id and marks the following queue entry as playing. There is no
     * wrap-around: with 3 items and the current one at index 2, 2+1 < 3 fails and nothing changes.
     * An id that is not in the queue also leaves playback unchanged.
     */
    fun gotoNext() {
        CoroutineScope(Dispatchers.IO).launch {
            if (currentGenericFile?.value != null && queue?.value != null) {
                if (queue?.value != null) {
                    var pos: Int = -1
                    // Stops at the first matching id. indexOf then returns the index of the first
                    // element equal to it.
                    for (i in queue!!.value!!) {
                        if (currentGenericFile?.value!!.id == i.id) {
                            pos = queue!!.value!!.indexOf(i)
                            break
                        }
                    }
                    if (pos != -1) {
                        if (pos + 1 < queue!!.value!!.size) {
                            try {
                                var file = queue!!.value!![pos + 1]
                                QueueUpdater.setIsPlaying(this@VideoService, file, null)
                            } catch (e: Exception) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Scans every index without breaking, so the last entry with a matching id wins, unlike
     * gotoNext. At index 0, pos-1 is -1 and nothing happens.
     */
    fun gotoPrevious() {
        CoroutineScope(Dispatchers.IO).launch {
            if (currentGenericFile?.value != null && queue?.value != null) {
                if (queue?.value != null) {
                    var pos: Int = -1
                    for (index in queue!!.value!!.indices) {
                        if (currentGenericFile?.value!!.id == queue!!.value!![index].id) {
                            pos = index
                        }
                    }
                    if (pos != -1) {
                        if (pos - 1 > -1) {
                            try {
                                var file = queue!!.value!![pos - 1]
                                QueueUpdater.setIsPlaying(this@VideoService, file, null)
                            } catch (e: Exception) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Pauses only when the background-play setting is off. Otherwise playback continues.
     */
    private fun stopBackgroundPlaying() {
        if (!VionUtils.getBackgroundPlay(this)) {
            sendBroadcast(Intent(PAUSE_PLAYER))
        }
    }

    /**
     * Clears and rebuilds tracksList from the selector's current mapping. Each format in an audio
     * renderer's groups becomes an AudioTrackModel of (renderer index, display name, group index).
     * With no mapping, rendererCount is 0 and the list stays empty. Any exception leaves the list
     * partly filled.
     */
    fun refreshAudioTracks() {
        try {
            tracksList?.clear()
            val mappedTrackInfo = trackSelector.currentMappedTrackInfo
            val rendererCount = mappedTrackInfo?.rendererCount ?: 0
            for (i in 0 until rendererCount) {
                val rendererType = mappedTrackInfo?.getRendererType(i)
                val trackGroups = mappedTrackInfo?.getTrackGroups(i)
                for (j in 0 until trackGroups!!.length) {
                    for (k in 0 until trackGroups[j].length) {
                        val trackName =
                            DefaultTrackNameProvider(resources).getTrackName(trackGroups[j].getFormat(k))
                        if (rendererType == C.TRACK_TYPE_AUDIO) {
                            tracksList?.add(AudioTrackModel(i, trackName, j))
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Replaces the player's source with the current file merged with a subtitle track, then seeks
     * back to where playback was. A null uri is a no-op.
     */
    fun addSubtitles(uri: Uri?, mimeType: String) {
        if (uri != null) {
            // The position is captured before the source is swapped, because setMediaSource resets
            // playback to the new source's start. TIME_UNSET falls back to 0.
            val pos = if (exoPlayer?.currentPosition != null && exoPlayer != null && exoPlayer?.currentPosition != C.TIME_UNSET) exoPlayer?.currentPosition else 0L
            val source = getMediaSource(currentGenericFile?.value?.path)
            exoPlayer?.setMediaSource(getMergingSource(source, uri, mimeType))
            exoPlayer?.seekTo(pos ?: 0L)
        }
    }

    /**
     * Pairs the video source with a single-sample subtitle source. MergingMediaSource exposes both
     * sets of tracks together so the text renderer can pick the subtitle.
     */
    private fun getMergingSource(
        videoSource: MediaSource,
        subtitleUri: Uri,
        mimeType: String
    ): MediaSource {
        val dataSourceFactory = DefaultDataSourceFactory(this, "exoplayer-codelab")
        val sampleSource: SingleSampleMediaSource.Factory =
            SingleSampleMediaSource.Factory(dataSourceFactory)
        // The forced selection flag lets the track selector choose this subtitle even when its
        // language does not match the preferred one.
        val subtitle = MediaItem.Subtitle(subtitleUri, mimeType, null, C.SELECTION_FLAG_FORCED)
        val subtitleSource =
            sampleSource.createMediaSource(subtitle, C.TIME_UNSET)

        return MergingMediaSource(videoSource, subtitleSource)
    }

    /**
     * Opens VideoPlayerActivity when the notification is tapped. NEW_TASK is added because the
     * launch comes from outside an activity.
     */
    fun getContentIntent(): PendingIntent? {
        val contentIntent =
            Intent(this, VideoPlayerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        return PendingIntent.getActivity(this, 1, contentIntent, 0)
    }

    /**
     * Leaves foreground without removing the notification, cancels notification 2 explicitly,
     * releases the player and stops the service. onDestroy then runs its own cleanup.
     */
    fun killService() {
        stopForeground(false)
        notificationManager?.cancel(2)
        exoPlayer?.release()
        stopSelf()
    }

    /**
     * Always leaves foreground. When background play is off, it also removes the notification and
     * returns. Otherwise it posts a paused-state notification with a Play action once the
     * thumbnail is ready. Nothing is posted if no file is current.
     */
    private fun showPausedNotification() {
        val isBackGroundPlayingEnabled = VionUtils.getBackgroundPlay(this)
        stopForeground(!isBackGroundPlayingEnabled)
        if (!isBackGroundPlayingEnabled) return

        val current = currentGenericFile?.value
        val title = current?.name
        current?.let {
            // Builds the notification inside the thumbnail callback. A null thumbnail falls back
            // to the app icon.
            VionUtils.getThumbnail(it.path, object : ThumbCallback {
                override fun onThumbReady(thumb: Bitmap?) {
                    // The compact view shows actions 0, 1 and 2 (previous, play, next); Close
                    // appears only in the expanded view.
                    val notification: Notification =
                            NotificationCompat.Builder(this@VideoService, "Background playing")
                                    .setSmallIcon(R.drawable.ic_pause)
                                    .setContentTitle(title)
                                    .setContentText(it.folderName)
                                    .setLargeIcon(
                                            thumb
                                                    ?: BitmapFactory.decodeResource(
                                                            resources,
                                                            R.drawable.app_icon
                                                    )
                                    )
                                    .addAction(
                                            R.drawable.ic_previous,
                                            "Previous",
                                            getPreviousIntent(this@VideoService)
                                    ).addAction(
                                            R.drawable.ic_play,
                                            "Play",
                                            getPlayIntent(this@VideoService)
                                    ).addAction(
                                            R.drawable.ic_next,
                                            "Next",
                                            getNextIntent(this@VideoService)
                                    ).addAction(
                                            R.drawable.ic_close,
                                            "Close",
                                            getCloseIntent(this@VideoService)
                                    )
                                    // Apply the media style template.
                                    .setStyle(
                                            androidx.media.app.NotificationCompat.MediaStyle()
                                                    .setShowActionsInCompactView(0, 1, 2)
                                                    .setMediaSession(mediaSession?.sessionToken)
                                    )
                                    .setContentIntent(getContentIntent())
                                    .setPriority(NotificationCompat.PRIORITY_MIN)
                                    .setSound(null).build()

                    // Uses the same id 2 as the playing notification, so it replaces that
                    // notification in place.
                    notificationManager?.notify(2, notification)
                }
            })
        }
    }


    /**
     * Mirrors showPausedNotification but with a Pause action. After posting, it promotes the
     * service to foreground with the same notification. Because this happens in the thumbnail
     * callback, foreground starts only once the thumbnail is delivered, and never when no file is
     * current.
     */
    private fun showPlayingNotification() {
        val current = currentGenericFile?.value
        val title = current?.name
        val folderName = current?.folderName
        current?.let {
            VionUtils.getThumbnail(it.path, object : ThumbCallback {
                override fun onThumbReady(thumb: Bitmap?) {
                    val notification: Notification =
                            NotificationCompat.Builder(this@VideoService, "Background playing")
                                    .setSmallIcon(R.drawable.ic_play)
                                    .setContentTitle(title)
                                    .setContentText(folderName)
                                    .setLargeIcon(
                                            thumb
                                                    ?: BitmapFactory.decodeResource(
                                                            resources,
                                                            R.drawable.app_icon
                                                    )
                                    )
                                    .addAction(
                                            R.drawable.ic_previous,
                                            "Previous",
                                            getPreviousIntent(this@VideoService)
                                    ).addAction(
                                            R.drawable.ic_pause,
                                            "Pause",
                                            getPauseIntent(this@VideoService)
                                    ).addAction(
                                            R.drawable.ic_next,
                                            "Next",
                                            getNextIntent(this@VideoService)
                                    ).addAction(
                                            R.drawable.ic_close,
                                            "Close",
                                            getCloseIntent(this@VideoService)
                                    )
                                    // Apply the media style template.
                                    .setStyle(
                                            androidx.media.app.NotificationCompat.MediaStyle()
                                                    .setShowActionsInCompactView(0, 1, 2)
                                                    .setMediaSession(mediaSession?.sessionToken)
                                    )
                                    .setContentIntent(getContentIntent())
                                    .setPriority(NotificationCompat.PRIORITY_MIN)
                                    .setSound(null).build()

                    notificationManager?.notify(2, notification)
                    startForeground(2, notification)
                }
            })
        }
    }

    /**
     * Order matters. The selector is configured before the player is built, the player exists
     * before the observers can load media, and the receiver is registered before any broadcast
     * sent on the first load could need it.
     */
    override fun onCreate() {
        super.onCreate()
        handler = Handler(mainLooper)
        VionUtils.log("VIDEO SERVICE onCreate")
        val context = this
        tracksList = arrayListOf()
        notificationManager = NotificationManagerCompat.from(this)
        // Sets the preferred text language from the literal string "english".
        trackSelector.setParameters(
            DefaultTrackSelector.ParametersBuilder().setPreferredTextLanguage("english").build()
        )
        // With EXTENSION_RENDERER_MODE_ON, available extension renderers are added after the
        // built-in renderers of the same type.
        val renderersFactory = DefaultRenderersFactory(context)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)

        exoPlayer =
            SimpleExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector)
                .build()

        // Both LiveData objects are queried for the "video" type.
        queue = VionDatabase.getInstance(context).getDAO().getQueue("video")
        currentGenericFile =
            VionDatabase.getInstance(context).getDAO().getIsPlaying("video")

        // The empty observer keeps the queue LiveData active, so its value holds the latest list
        // when the navigation methods read it.
        queue?.observe(this, {

        })

        // Loads a file only when its path differs from the previous one. The play-count increment
        // runs on an IO coroutine. previousPath is updated on every non-null emission.
        currentGenericFile?.observe(this, {
            VionUtils.log("current VIDEO changed ${it?.path}")
            it?.path?.let { path ->
                if (path != previousPath) {
                    // The new source replaces the old one and is prepared before the play
                    // broadcast goes out.
                    exoPlayer?.setMediaSource(getMediaSource(path))
                    exoPlayer?.prepare()
                    // Play goes through the receiver, so the new item first requests audio focus.
                    sendBroadcast(Intent(PLAY_NOTIFICATION))
                    try {
                        CoroutineScope(Dispatchers.IO).launch {
                            VionDatabase.getInstance(this@VideoService).getDAO().incrementPlayedTimes(path)
                            VionUtils.log("Incrementing timespalyed " + " of path: $path")
                        }
                    } catch (throwable: Throwable) {
                        VionUtils.log("ERRRRRRRRRRRRR " + throwable.message)
                    }
                }
                previousPath = path
            }
        })

        // onPlayerStateChanged fires both when playWhenReady changes and when the playback state
        // changes, so notifications are rebuilt on each of these events.
        exoPlayer?.addListener(object : Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                isPlaying().postValue(playWhenReady)
                if (playWhenReady) {
                    // Action "6" is not in this service's filter, so only other receivers react to
                    // it.
                    sendBroadcast(Intent(SCREEN_CAPTURE))
                    showPlayingNotification()
                } else {
                    showPausedNotification()
                }
                if (playbackState == Player.STATE_READY) {
                    refreshAudioTracks()
                }
                // The repeat setting picks what follows the end of an item: 0 stops, 1 advances
                // without wrapping, 2 restarts the same item, and 3 picks a random entry.
                if (playbackState == Player.STATE_ENDED) {
                    playbackCallback?.onEndReached()
                    when (VionUtils.getRepeat(this@VideoService)) {
                        0 -> {

                        }
                        1 -> {
                            gotoNext()
                        }
                        2 -> {
                            exoPlayer?.seekTo(0)
                            // Restarts through the receiver so audio focus is requested again.
                            sendBroadcast(Intent(PLAY_NOTIFICATION))
                        }
                        3 -> {
                            selectShuffled()
                        }
                    }
                }
            }
        })
        (exoPlayer as SimpleExoPlayer).addVideoListener(object : VideoListener {
            // Stores the new size and posts the width so bound screens can adjust their layout.
            override fun onVideoSizeChanged(
                width: Int,
                height: Int,
                unappliedRotationDegrees: Int,
                pixelWidthHeightRatio: Float
            ) {
                super.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio)
                videoHeight = height
                videoWidth = width
                vidWidth.postValue(width)
            }
        })

        val intentFilter = IntentFilter()
        intentFilter.addAction(PLAY_NOTIFICATION)
        intentFilter.addAction("1111")
        intentFilter.addAction(PAUSE_PLAYER)
        intentFilter.addAction(TOGGLE_PLAYBACK)
        intentFilter.addAction(PLAY_PREVIOUS_NOTIFICATION)
        intentFilter.addAction(PLAY_NEXT_NOTIFICATION)
        intentFilter.addAction(ADVANCE)
        intentFilter.addAction(REWIND)
        intentFilter.addAction(CLOSE_NOTIFICATION)
        intentFilter.addAction(STOP_BACKGROUND_PLAYING)
        // The system sends this when audio output is about to switch to the speaker, for example
        // when headphones are unplugged.
        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)

        broadcast = MyBroadcastReceiver()
        registerReceiver(broadcast, intentFilter)

        // The session is created after the player so the connector can attach to it immediately.
        mediaSession = MediaSessionCompat(context, "Vion")
        var mediaSessionConnector = MediaSessionConnector(mediaSession!!)
        // The connector forwards media-button and transport-control commands from the session to
        // the player. The session token is also attached to the notification style. Only an
        // active session receives media buttons.
        mediaSessionConnector.setPlayer(exoPlayer)
        mediaSession?.isActive = true
    }

    /**
     * Calls super so LifecycleService dispatches its lifecycle events, then hands back the shared
     * binder.
     */
    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        return binder
    }

    /**
     * Unregistering and releasing run inside try so a failure there does not stop the A-B
     * callbacks from being cleared and the media session from being released.
     */
    override fun onDestroy() {
        super.onDestroy()
        VionUtils.log("VIDEO service ONDESTROY")
        try {
            unregisterReceiver(broadcast)
            exoPlayer?.playWhenReady = false
            exoPlayer?.release()
        } catch (e: Exception) {

        }
        disableABRunner()
        mediaSession?.release()
    }

    /**
     * Central dispatcher for every playback command. Player state is changed only here or through
     * paths that broadcast to it.
     */
    inner class MyBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                // Builds fresh attributes and a fresh focus request on each play. playWhenReady is
                // set only when focus is granted; otherwise a toast is shown and playback stays
                // paused.
                PLAY_NOTIFICATION -> {
                    audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    playbackAttributes = AudioAttributesCompat.Builder()
                        .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                        .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
                        .build()
                    focusRequest =
                        playbackAttributes?.let {
                            // setWillPauseWhenDucked(true) makes the system report a duck-able
                            // loss to onAudioFocusChange instead of lowering volume itself, and
                            // that method then pauses.
                            AudioFocusRequestCompat.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                .setWillPauseWhenDucked(true)
                                .setOnAudioFocusChangeListener(this@VideoService)
                                .setAudioAttributes(it).build()
                        }

                    val res: Int = AudioManagerCompat.requestAudioFocus(audioManager!!, focusRequest!!)
                    if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        exoPlayer?.playWhenReady = true
                    }
                    else {
                        VionUtils.showToast(this@VideoService, "audio focus not granted")
                    }
                }
                // Focus is kept while playOnFocus is true, so a transient loss can end with
                // AUDIOFOCUS_GAIN and playback resumes.
                PAUSE_PLAYER -> {
                    exoPlayer?.playWhenReady = false
                    if (!playOnFocus && audioManager != null && focusRequest != null) {
                        AudioManagerCompat.abandonAudioFocusRequest(
                            audioManager!!,
                            focusRequest!!
                        )
                    }
                }
                TOGGLE_PLAYBACK -> {
                    toggle()
                }
                PLAY_NEXT_NOTIFICATION -> {
                    VionUtils.log("action next")
                    gotoNext()
                }
                PLAY_PREVIOUS_NOTIFICATION -> {
                    VionUtils.log("action previous")
                    gotoPrevious()
                }
                // Seeks forward by 1000 / 2 = 500 ms, for example from 10000 to 10500, and posts
                // the new target. It skips the seek while duration or position is unknown.
                ADVANCE -> {
                    if ((exoPlayer != null && exoPlayer?.duration != C.TIME_UNSET) &&
                        (exoPlayer?.currentPosition != C.TIME_UNSET)
                    ) {
                        val newTime: Long? =
                            if (exoPlayer?.currentPosition != null) (exoPlayer?.currentPosition
                                ?: 0L) + 1000 / 2 else null
                        if (newTime != null) {
                            exoPlayer?.seekTo(newTime)
                            timeSeeked.postValue(newTime)
                        }
                    }
                }
                // Seeks back by 500 ms, for example from 10000 to 9500, under the same guards as
                // ADVANCE.
                REWIND -> {
                    if ((exoPlayer != null && exoPlayer?.duration != C.TIME_UNSET) &&
                        (exoPlayer?.currentPosition != C.TIME_UNSET)
                    ) {
                        val newTime: Long? =
                            if (exoPlayer?.currentPosition != null) (exoPlayer?.currentPosition
                                ?: 0L) - 1000 / 2 else null
                        if (newTime != null) {
                            exoPlayer?.seekTo(newTime)
                            timeSeeked.postValue(newTime)
                        }
                    }
                }
                // Both the notification's Close button and any other sender of action "7" reach
                // this branch.
                CLOSE_NOTIFICATION -> {
                    VionUtils.log("VIDEO SERVICE killing service")
                    killService()
                }
                // Pauses only when background play is disabled in settings.
                STOP_BACKGROUND_PLAYING -> {
                    VionUtils.log("stop background playing")
                    stopBackgroundPlaying()
                }
                // Pauses through PAUSE_PLAYER so the focus handling stays in one place.
                AudioManager.ACTION_AUDIO_BECOMING_NOISY -> {
                    VionUtils.showToast(this@VideoService, "Handset detached")
                    sendBroadcast(Intent(PAUSE_PLAYER))
                }
            }
        }
    }

    /**
     * Both transient losses set playOnFocus so a later gain resumes playback. A permanent loss
     * clears it, so the pause abandons focus and a later gain does nothing.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                playOnFocus = true
                sendBroadcast(Intent(PAUSE_PLAYER))
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                playOnFocus = true
                sendBroadcast(Intent(PAUSE_PLAYER))
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                playOnFocus = false
                sendBroadcast(Intent(PAUSE_PLAYER))
            }
            // Resumes only after a transient loss and clears the flag either way.
            AudioManager.AUDIOFOCUS_GAIN -> {
                if (playOnFocus) sendBroadcast(Intent(PLAY_NOTIFICATION))
                playOnFocus = false
            }
        }
    }

    /**
     * The listener is kept until another call replaces it.
     */
    fun setABListener(abListener: ABListener) {
        this.abListener = abListener
    }

    /**
     * Keeps A before B. If the position is already past a set B, the old B becomes A and the
     * position becomes B. Example: with B=8000 at 12000, A becomes 8000 and B becomes 12000.
     * Otherwise A becomes the position.
     */
    fun setANow() {
        if (exoPlayer?.currentPosition != null) {
            if (exoPlayer?.currentPosition!! > bTime && bTime != -1L) {
                aTime = bTime
                bTime = exoPlayer?.currentPosition!!
            } else {
                aTime = exoPlayer?.currentPosition ?: -1
            }
        } else {
            // Reached only without a player, which leaves A at -1.
            aTime = exoPlayer?.currentPosition ?: -1
        }
        abListener?.setATime(aTime)
        enableABRunner()
    }

    /**
     * Keeps A before B. A position before A swaps them. Example: with A=9000 at 4000, A becomes
     * 4000 and B becomes 9000. When A is -1, no position is below it, so B simply becomes the
     * position.
     */
    fun setBNow() {
        if (exoPlayer?.currentPosition != null) {
            if (exoPlayer?.currentPosition!! < aTime) {
                bTime = aTime
                aTime = exoPlayer?.currentPosition!!
            } else {
                bTime = exoPlayer?.currentPosition ?: -1
            }
        } else {
            bTime = exoPlayer?.currentPosition ?: -1
        }
        abListener?.setBTime(bTime)
        enableABRunner()
    }

    /**
     * Schedules the first tick after 1000 ms only when both marks are set. Otherwise it clears the
     * handler.
     */
    fun enableABRunner() {
        if (aTime != -1L && bTime != -1L) {
            handler?.postDelayed(ab, 1000L)
        } else {
            disableABRunner()
        }
    }

    /**
     * Passing null removes every pending callback and message on this handler, not only the ab
     * runnable.
     */
    fun disableABRunner() {
        handler?.removeCallbacksAndMessages(null)
    }
}
