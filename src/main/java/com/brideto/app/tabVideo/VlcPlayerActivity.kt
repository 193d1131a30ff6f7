/*
 * Runs the full-screen video screen for playback that is owned by VlcService: onResume starts and
 * binds the service, and onConnected attaches the VLC video layout to the service's media player
 * and observes its LiveData values to keep the title, play button, seek bar, times and A-B repeat
 * icon current. Most user actions leave as broadcasts with CONTRACT actions, while the seek bar,
 * scale cycling, speed and subtitle choices call the player directly. Touches on the video go
 * through onTouch, which sends one-finger gestures to a GestureDetector and multi-finger ones to a
 * MultiTouchListener. A horizontal scroll seeks, a vertical scroll changes window brightness on
 * the left half or music volume on the right half, and a double tap seeks by half. One main-thread
 * handler schedules hideInfo for every overlay, and lock mode blocks touch and back until it is
 * unlocked.
 */
package com.brideto.app.tabVideo

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.drawable.Icon
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Rational
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.preference.PreferenceManager

import com.brideto.app.ABRepeat.ABRepeatConnector
import com.brideto.app.R
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.BrightnessDialog
import com.brideto.app.core.SleepTimerDialog
import com.brideto.app.core.VionUtils
import com.brideto.app.core.VolumeDialog
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.core.services.VlcService
import com.brideto.app.core.services.VlcSpeedDialog
import com.brideto.app.dialogFilePicker.model.DialogConfig
import com.brideto.app.dialogFilePicker.model.SupportFile
import com.brideto.app.dialogFilePicker.view.FilePickerDialogFragment
import com.brideto.app.tabVideo.dialogs.OnlineSubtitlesDialog
import com.brideto.app.tabVideo.zoom.MultiTouchListener
import com.brideto.app.tabVideo.zoom.MyPercentListener

import java.io.File
import java.util.ArrayList

import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Acts as its own click, gesture, touch and MultiTouchListener callback target, so taps, scrolls
 * and custom-view clicks all arrive at the methods below.
 */
class VlcPlayerActivity : AppCompatActivity(), View.OnClickListener, GestureDetector.OnGestureListener, View.OnTouchListener, MultiTouchListener.OnGestureControl {

    /**
     * modeLocked is set by the lock button and by entering picture-in-picture; while it is set,
     * onTouch ignores the video and onBackPressed refuses to leave.
     */
    enum class ControlMode {
        modeLocked, modeUnlocked
    }

    /**
     * Recomputed on every touch event from the pointer count, so it always describes the current
     * event rather than the whole gesture.
     */
    enum class GestureMode {
        singleFinger, multiFinger
    }

    /**
     * ratio names the scale now applied; each resizeSurfaceView call moves one step through Fit,
     * Stretch, Cropped, HundredPercent and back to Fit.
     */
    enum class AspectRatio {
        Fit, Stretch, HundredPercent, Cropped
    }

    enum class VolumeMode{
        muted, unmuted
    }

    /**
     * Pixel margin by which one axis of a scroll step must beat the other; with distanceX 10 and
     * distanceY 6 the step seeks (10 > 6 + 3), with 8 and 6 it does nothing.
     */
    private val HIGHEST_USER_FINGER_OFFSET = 3
    /**
     * Milliseconds before hideInfo clears the overlay after a swipe or double-tap seek.
     */
    private val INFO_HIDE_DELAY = 700
    var controlMode = ControlMode.modeUnlocked
    var gestureMode = GestureMode.singleFinger
    /**
     * Display size and its horizontal midpoint are re-read on each scroll and double tap, so they
     * follow rotation and resizing.
     */
    private var displayWidth: Int = 0
    private var displayHeight: Int = 0
    private var centreHorizontal: Int = 0
    /**
     * Created in onCreate on the main looper; every overlay timer shares it, and
     * removeCallbacksAndMessages(null) cancels all of its pending hides, not only the caller's
     * own.
     */
    var handler: Handler? = null
    private var currentVideo: ModelGenericFile? = null

    /**
     * -1 means no base volume has been taken yet; the first volume step of a swipe captures it and
     * ACTION_UP resets it, because the swipe distance is measured from where the gesture started.
     */
    var mCurVolume = -1
    var mMaxVolume = 0
    /**
     * Same base-capture scheme as mCurVolume but for window brightness, where -1f means not
     * captured.
     */
    var mCurBrightness = -1f
    var detector: GestureDetector? = null
    /**
     * Time of the last multi-finger event, or -1 before any; onTouch uses it to ignore one-finger
     * events just after a pinch.
     */
    var pointerUptime: Long = -1

    var ratio = AspectRatio.Stretch
    private var videoService: VlcService? = null
    /**
     * Stream volume saved by mute and restored by unMute; 3 is what unMute restores if it runs
     * before any mute.
     */
    var cachedVolume: Int = 3
    var volumeMode = VolumeMode.unmuted
    /**
     * Registered in onStart for the kill actions and unregistered in onDestroy; on either action
     * it finishes the activity.
     */
    private var killReceiver: BroadcastReceiver? = null
    /**
     * True between onStop and the next onResume; leaving picture-in-picture while it is set closes
     * the activity instead of restoring controls.
     */
    private var stopCalled = false
    /**
     * The binder is cast to VlcService.VideoBinder without a check, so a binder of another type
     * throws a ClassCastException.
     */
    private val connection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName?, iBinder: IBinder?) {
            val binder = iBinder as VlcService.VideoBinder
            videoService = binder.getService()
            onConnected()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            videoService = null
        }

    }
    /**
     * Hides every gesture overlay and clears the seek text; exceptions are swallowed so a late
     * post can't crash.
     */
    private val hideInfo = object : Runnable {
        override fun run() {
            try {
                findViewById<SeekBar>(R.id.seekbar_volume).visibility = View.GONE
                findViewById<SeekBar>(R.id.seekbar_brightness).visibility = View.GONE
                findViewById<TextView>(R.id.tv_seeking).visibility = View.GONE
                findViewById<TextView>(R.id.tv_brightness).visibility = View.GONE
                findViewById<TextView>(R.id.tv_volume).visibility = View.GONE
                findViewById<TextView>(R.id.tv_seeking).text = ""
            } catch (e: Exception) {
            }
        }
    }


    var point = Point(0, 0)

    /**
     * While locked the system back key only shows a toast; the on-screen back button calls the
     * parent method directly and skips this check.
     */
    override fun onBackPressed() {
        if (controlMode == ControlMode.modeLocked) {
            VionUtils.showToast(this, "locked")
            return
        }

        super.onBackPressed()
    }

    /**
     * Only wires views and preferences; the service is bound in onResume, so videoService is still
     * null here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_vlc_player)
        title = ""

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        findViewById<ImageView>(R.id.btn_screenshot).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_rotate).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_pip).setOnClickListener(this)
        // Picture-in-picture parameters need API 26, so the button is hidden on older systems.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            findViewById<ImageView>(R.id.btn_pip).visibility = View.GONE
        }
        findViewById<ImageView>(R.id.btn_speed).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_name).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_lock).setOnClickListener(this)
        findViewById<ImageButton>(R.id.btn_prev).setOnClickListener(this)
        // Play/pause goes out as a broadcast; the icon changes only when the service's isPlaying
        // value is observed.
        findViewById<ImageButton>(R.id.btn_toggle).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                sendBroadcast(Intent(CONTRACT.ACTION_TOGGLE_VIDEO))
            }
        })
        findViewById<ImageButton>(R.id.btn_next).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_crop).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_unlock).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_shuffle).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_volume).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_night).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_ab_repeat).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_brightness).setOnClickListener(this)

        findViewById<ImageButton>(R.id.btn_rw).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                sendBroadcast(Intent(CONTRACT.ACTION_DOUBLE_TAP_SEEK_BACKWARD))
            }
        })
        findViewById<ImageButton>(R.id.btn_ff).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                sendBroadcast(Intent(CONTRACT.ACTION_DOUBLE_TAP_SEEK_FORWARD))
            }
        })

        // Long press opens the volume dialog, while a short press toggles mute through onClick.
        findViewById<ImageView>(R.id.btn_volume).setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                VolumeDialog(this@VlcPlayerActivity, windowManager).show()
                return true
            }
        })

        // The detector gets events only from onTouch, which forwards them unless the screen is
        // locked or a pinch just ended.
        detector = GestureDetector(this, this)
        findViewById<VLCVideoLayout>(R.id.video_layout).setOnTouchListener(this)

        handler = Handler(Looper.getMainLooper())

        // Insets handling is set up again each time the controller is attached to a window.
        findViewById<View>(R.id.controller).addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewDetachedFromWindow(v: View) {

            }

            override fun onViewAttachedToWindow(v: View) {
                resizeHuds()
            }
        })

        // The video layout's own touch listener is this activity, so this MultiTouchListener only
        // sees the events onTouch forwards to it.
        try {
            val videoLayout = findViewById<VLCVideoLayout?>(R.id.video_layout)
            if (videoLayout != null) {
                multiTouchListener = MultiTouchListener(
                        videoLayout,
                        false,
                        true
                )
                // Routes single taps, double taps and long clicks from the layout to the
                // onCustomView methods.
                multiTouchListener?.setOnGestureControl(this)

                multiTouchListener?.setMyPercentListener(
                        object : MyPercentListener {
                            // Shows the zoom as a whole percent, such as scale 1.5 shown as
                            // "150%", and cancels pending hides so the label stays up while the
                            // pinch goes on.
                            override fun onScale(scale: Float) {
                                handler?.removeCallbacksAndMessages(null)
                                val percent = (scale * 100).toInt()
                                findViewById<TextView>(R.id.tv_seeking).text = "$percent%"
                                findViewById<TextView>(R.id.tv_seeking).visibility = View.VISIBLE
                                handler?.postDelayed(
                                        hideInfo,
                                        300
                                )
                            }
                        }
                )
            }
        } catch (e: Exception) {
        }

        // Shows the icon for the repeat mode stored in preferences.
        setProperIcon(VionUtils.getRepeat(this))

        killReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                try {
                    finish()
                } catch (t: Throwable) {
                }
            }
        }

        // Long press shows the A-B repeat panel; a short press toggles the service's abRepeat flag
        // in onClick.
        findViewById<ImageView>(R.id.btn_ab_repeat).setOnLongClickListener(
                object : View.OnLongClickListener {
                    override fun onLongClick(v: View?): Boolean {
                        findViewById<View>(R.id.layout_ab_repeat).visibility = View.VISIBLE
                        return true
                    }
                }
        )

        // The A-B panel gets its own MultiTouchListener instance, separate from the one used for
        // the video.
        findViewById<View>(R.id.layout_ab_repeat).setOnTouchListener(
                MultiTouchListener(
                        findViewById(R.id.layout_ab_repeat),
                        false,
                        true
                )
        )

        // the back button skips the lock check of onBackPressed
        findViewById<ImageView>(R.id.btn_back).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        super@VlcPlayerActivity.onBackPressed()
                    }
                }
        )

        // The default is "sensor"; "system" and any value not listed leave requestedOrientation as
        // the manifest set it.
        when (PreferenceManager.getDefaultSharedPreferences(this)
                .getString(getString(R.string.key_orientation), "sensor")) {
            "system" -> {
            }
            "landscape" -> {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
            "sensor" -> {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            }
            "portrait" -> {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }

        }

        // Brightness is restored only when this preference is on, which is also its default.
        val isBrightness = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.key_brightness), true)


        if (isBrightness) {
            // -1f marks that nothing was saved; a saved value is clamped to 0.01..1, so 1.2
            // becomes 1.0 and 0 becomes 0.01.
            val brightness = VionUtils.getPrefs(this)?.getFloat(CONTRACT.BRIGHTNESS_KEY, -1f)
            if (brightness != null && brightness != -1f) {
                val params = window.attributes
                params.screenBrightness = brightness
                if (params.screenBrightness >= 1) {
                    params.screenBrightness = 1f
                } else if (params.screenBrightness <= 0.01f) {
                    params.screenBrightness = 0.01f
                }
                window.attributes = params
            }
        }
    }

    fun setFavouriteBtnRes(isFavourite: Boolean?) {
        if (isFavourite == true) {

        } else {

        }
    }

    /**
     * Runs on each service connection and wires the screen to the service in order: A-B repeat,
     * observers, video attachment, then the play broadcast last. Each block has its own try so one
     * failing part doesn't stop the others.
     */
    private fun onConnected() {
        VionUtils.log("onconnected player acitivity")
        ABRepeatConnector(this, videoService, findViewById(R.id.layout_ab_repeat))
        try {
            // A stream that can't seek disables the seek bar and hides the duration, using
            // INVISIBLE so the layout keeps its space.
            videoService?.isSeekable?.observe(this, Observer {
                findViewById<SeekBar>(R.id.exo_progress_placeholder)?.isEnabled = it
                if (it) {
                    findViewById<TextView>(R.id.exo_duration).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.exo_duration).visibility = View.INVISIBLE
                }
            })
        } catch (e: Throwable) {
        }
        try {
            videoService?.abRepeat?.observe(this, Observer {
                findViewById<ImageView>(R.id.btn_ab_repeat).isActivated = it
            })
        } catch (e: Throwable) {

        }
        try {
            videoService?.let { videoService ->
                videoService.mediaPlayer?.apply {
                    // Draws the player into the layout, with no display manager, subtitles on and
                    // a SurfaceView rather than a TextureView.
                    attachViews(findViewById<VLCVideoLayout>(R.id.video_layout), null, true, false)
                }
            }
        } catch (e: Throwable) {
        }

        try {
            // Keeps the title and currentVideo in step with the service; currentVideo is what the
            // online subtitles dialog receives.
            videoService?.currentVideo?.observe(this, Observer {
                findViewById<TextView>(R.id.tv_name).text = it?.name
                currentVideo = it
                setFavouriteBtnRes(it?.isFavourite)
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            // Picture-in-picture actions are rebuilt on every play-state change, so the overlay
            // toggle icon follows the button icon.
            videoService?.isPlaying?.observe(this, Observer {
                setPipParams()
                findViewById<ImageButton>(R.id.btn_toggle).setImageResource(
                        if (it) {
                            R.drawable.exo_controls_pause
                        } else {
                            R.drawable.exo_controls_play
                        }
                )
            })
        } catch (e: Throwable) {
        }

        try {
            // A new video width sets ratio to HundredPercent, so resizeSurfaceView(false) applies
            // BEST_FIT and leaves ratio as Fit without showing the label.
            videoService?.vidWidth?.observe(this, Observer {
                ratio = AspectRatio.HundredPercent
                resizeSurfaceView(false)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return@Observer
                if (!isInPictureInPictureMode) return@Observer
                setPipParams()
            })
        } catch (e: Exception) {
        }

        try {
            // Shows the seek target against the full length, such as "1:05 / 10:00"; the length is
            // 0 when there is no player.
            videoService?.timeSeeked?.observe(this, Observer {
                val first = VionUtils.formatMillis(it)
                val second = VionUtils.formatMillis(videoService?.mediaPlayer?.length ?: 0)
                findViewById<TextView>(R.id.tv_seeking).text = "$first / $second"
            })
        } catch (t: Throwable) {
        }
        try {
            // The seek bar works in milliseconds: position sets progress and duration sets max.
            videoService?.position?.observe(this, Observer {
                findViewById<TextView>(R.id.exo_position).text = VionUtils.formatMillis(it)
                findViewById<SeekBar>(R.id.exo_progress_placeholder).progress = it.toInt()
            })
            videoService?.duration?.observe(this, Observer {
                findViewById<SeekBar>(R.id.exo_progress_placeholder).max = it.toInt()
                findViewById<TextView>(R.id.exo_duration).text = VionUtils.formatMillis(it)
            })
        } catch (t: Throwable) {
        }
        // Only drags seek the player; progress set by the position observer has fromUser false, so
        // it doesn't feed back into setTime.
        findViewById<SeekBar>(R.id.exo_progress_placeholder).setOnSeekBarChangeListener(
                object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                        if (fromUser)
                            videoService?.mediaPlayer?.setTime(progress.toLong())
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    }
                }
        )
        // Sent only after the views are attached and the observers are registered.
        sendBroadcast(Intent(CONTRACT.ACTION_PLAY_VIDEO))

    }

    /**
     * False only on API 26 or higher, with the picture-in-picture feature present, while the
     * activity is in picture-in-picture; true in every other case.
     */
    private val isNotPip: Boolean
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                !isInPictureInPictureMode
            } else {
                true
            }
        } else {
            true
        }

    /**
     * The kill receiver lives from onStart until onDestroy.
     */
    override fun onStart() {
        super.onStart()
        registerReceiver(killReceiver, IntentFilter().apply {
            addAction(CONTRACT.ACTION_KILL_APPLICATION)
            addAction(CONTRACT.ACTION_KILL_VIDEO_SERVICE)
        })
    }

    /**
     * startService keeps the service running after this activity unbinds, and bindService triggers
     * onConnected once the connection comes up.
     */
    override fun onResume() {
        super.onResume()
        VionUtils.log("onResume vlc player acitivity")
        stopCalled = false
        Intent(this, VlcService::class.java).also { intent ->
            startService(intent)
        }
        Intent(this, VlcService::class.java).also { intent ->
            bindService(
                    intent,
                    connection,
                    Context.BIND_AUTO_CREATE
            )
        }

        // On the first resume videoService is null, so this block does nothing; it acts on later
        // resumes while the connection is still held.
        try {
            videoService?.let { videoService ->
                videoService.mediaPlayer?.apply {
                    attachViews(findViewById<VLCVideoLayout>(R.id.video_layout), null, true, false)
                }
            }
            // step back a little so playback resumes without a gap
            val seekTime = videoService?.mediaPlayer?.time?.minus(10)
            // Moves back by 10 ms, so a time of 5000 becomes 4990.
            if (seekTime != null) {
                videoService?.mediaPlayer?.setTime(seekTime)
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Before API 24 pausing means the screen is gone, so playback pauses here unless background
     * play is enabled.
     */
    override fun onPause() {
        super.onPause()
        VionUtils.log("onPause player acitivity")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (VionUtils.getBackgroundPlay(this).not())
                sendBroadcast(Intent(CONTRACT.ACTION_PAUSE_VIDEO))
        }
    }

    /**
     * From API 24 a paused activity can still be visible in multi-window or picture-in-picture, so
     * pausing is left until onStop.
     */
    override fun onStop() {
        super.onStop()

        VionUtils.log("onStop player acitivity")
        stopCalled = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (VionUtils.getBackgroundPlay(this).not())
                sendBroadcast(Intent(CONTRACT.ACTION_PAUSE_VIDEO))
        }
    }


    override fun onWindowAttributesChanged(params: WindowManager.LayoutParams) {
        super.onWindowAttributesChanged(params)

    }

    /**
     * Controller padding is recomputed after the activity returns to full-window mode.
     */
    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)

        if (!isInMultiWindowMode) {
            resizeHuds()
        }
    }


    /**
     * Skipped in picture-in-picture. Installs an insets listener that pads the controller and sets
     * the unlock button's margins by the system window insets, then consumes the insets so views
     * further down don't apply them again.
     */
    fun resizeHuds() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode) return
        try {
            findViewById<View>(R.id.controller)?.setOnApplyWindowInsetsListener(
                    object : View.OnApplyWindowInsetsListener {
                        override fun onApplyWindowInsets(v: View?, insets: WindowInsets?): WindowInsets {
                            findViewById<View>(R.id.controller)?.setPadding(
                                    insets?.systemWindowInsetLeft ?: 0,
                                    insets?.systemWindowInsetTop ?: 0,
                                    insets?.systemWindowInsetRight ?: 0,
                                    insets?.systemWindowInsetBottom ?: 0
                            )
                            val params = findViewById<ImageView>(R.id.btn_unlock)
                                    .layoutParams as ConstraintLayout.LayoutParams
                            params.setMargins(
                                    insets?.systemWindowInsetLeft ?: 0,
                                    insets?.systemWindowInsetTop ?: 0,
                                    insets?.systemWindowInsetRight ?: 0,
                                    insets?.systemWindowInsetBottom ?: 0
                            )
                            findViewById<ImageView>(R.id.btn_unlock).layoutParams = params
                            return insets!!.consumeSystemWindowInsets()
                        }
                    }
            )
        } catch (e: Exception) {
        }
    }

    /**
     * Unregisters and unbinds what onStart and onResume set up; unless background play is on, it
     * also tells the service to stop playing.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(killReceiver)
        unbindService(connection)
        if (VionUtils.getBackgroundPlay(this).not())
            sendBroadcast(Intent(CONTRACT.ACTION_STOP_BACKGROUND_PLAYING))
    }

    /**
     * Saves the current music volume before setting it to 0 so unMute can restore it; flags 0
     * means the system volume UI isn't shown.
     */
    private fun mute() {
        volumeMode = VolumeMode.muted
        val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        cachedVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        findViewById<ImageView>(R.id.btn_volume).isActivated = true

    }

    /**
     * Restores cachedVolume, which may be out of date if a swipe changed the volume while muted.
     */
    fun unMute() {
        volumeMode = VolumeMode.unmuted
        val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, cachedVolume, 0)

        findViewById<ImageView>(R.id.btn_volume).isActivated = false

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_volume -> {
                when (volumeMode) {
                    VolumeMode.unmuted -> mute()
                    VolumeMode.muted -> unMute()
                }
            }
            // The night cover is a view over the video, toggled on and off, with the button's
            // activated state matching it.
            R.id.btn_night -> {
                if (findViewById<LinearLayout>(R.id.player_night_cover).visibility == View.GONE) {
                    findViewById<LinearLayout>(R.id.player_night_cover).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.btn_night).isActivated = true
                } else {
                    findViewById<LinearLayout>(R.id.player_night_cover).visibility = View.GONE
                    findViewById<ImageView>(R.id.btn_night).isActivated = false
                }
            }
            R.id.btn_brightness -> {
                BrightnessDialog(this, windowManager).show()
            }
            // postValue sets the value asynchronously, and the abRepeat observer from onConnected
            // then updates the button's activated state.
            R.id.btn_ab_repeat -> {
                if (videoService?.abRepeat?.value == true) {
                    videoService?.abRepeat?.postValue(false)
                } else {
                    videoService?.abRepeat?.postValue(true)
                }


            }
            // Steps the stored repeat mode 1→4→3→2→1, which by setProperIcon is repeat all, off,
            // shuffle, repeat one; an unknown stored value goes to 4.
            R.id.btn_shuffle -> {
                try {
                    val repeating = VionUtils.getRepeat(this)
                    val newRepeating: Int
                    when (repeating) {
                        1 -> {
                            newRepeating = 4
                        }
                        2 -> {
                            newRepeating = 1
                        }
                        3 -> {
                            newRepeating = 2
                        }
                        4 -> {
                            newRepeating = 3
                        }
                        else -> {
                            newRepeating = 4
                        }
                    }
                    VionUtils.storeRepeat(this, newRepeating)
                    setProperIcon(newRepeating)
                } catch (e: Exception) {
                }
            }
            // Flips from the current configuration orientation and overrides the orientation
            // preference applied in onCreate.
            R.id.btn_rotate -> {
                if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    VionUtils.log("onClick: IS PORTRAIT. REQUESTING LANDSCAPE..........")
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                } else {
                    VionUtils.log("onClick: IS LANDSCAPE. REQUESTING PORTRAIT..........")
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                }
            }
            R.id.btn_pip -> {
            }
            R.id.btn_speed -> {
                // The speed dialog gets the media player directly, which is null if the service
                // isn't connected.
                VlcSpeedDialog(this, windowManager, videoService?.mediaPlayer).show()
            }
            R.id.btn_prev -> {
                sendBroadcast(Intent(CONTRACT.ACTION_PREVIOUS_VIDEO))
            }
            // Each press moves one step through the scale cycle and shows its name.
            R.id.btn_crop -> {
                resizeSurfaceView()
            }
            // Hides the controller and system bars, sets modeLocked so onTouch and back are
            // blocked, and shows the only control left, the unlock button.
            R.id.btn_lock -> {
                findViewById<VLCVideoLayout>(R.id.video_layout).hideController()
                controlMode = ControlMode.modeLocked
                findViewById<ImageView>(R.id.btn_unlock).visibility = View.VISIBLE
            }
            R.id.btn_unlock -> {
                controlMode = ControlMode.modeUnlocked
                findViewById<ImageView>(R.id.btn_unlock).visibility = View.GONE
                findViewById<VLCVideoLayout>(R.id.video_layout).showController()
            }
            R.id.btn_next -> {
                sendBroadcast(Intent(CONTRACT.ACTION_NEXT_VIDEO))
            }
        }
    }

    /**
     * Acts only from API 26 to 29 while in picture-in-picture. Builds previous, toggle and next
     * actions as broadcast PendingIntents, picks the toggle icon from isPlaying, and sets the
     * aspect ratio from the current video track. A ratio the platform rejects, such as 0:0 with no
     * track, throws and the catch leaves the earlier params in place.
     */
    fun setPipParams() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && isInPictureInPictureMode && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) try {
            val actions = ArrayList<RemoteAction>()

            actions.add(
                    RemoteAction(
                            Icon.createWithResource(this, R.drawable.ic_previous),
                            "Previous",
                            "Previous video in the queue",
                            PendingIntent.getBroadcast(
                                    this,
                                    1,
                                    Intent(CONTRACT.ACTION_PREVIOUS_VIDEO),
                                    0
                            )
                    )
            )

            actions.add(
                    RemoteAction(
                            if (videoService?.isPlaying?.value == true) {
                                Icon.createWithResource(
                                        this,
                                        R.drawable.exo_icon_pause
                                )
                            } else {
                                Icon.createWithResource(
                                        this,
                                        R.drawable.exo_icon_play
                                )
                            },
                            "Toggle",
                            "Toggle playback",
                            PendingIntent.getBroadcast(
                                    this,
                                    2,
                                    Intent(CONTRACT.ACTION_TOGGLE_VIDEO),
                                    0
                            )
                    )
            )

            actions.add(
                    RemoteAction(
                            Icon.createWithResource(this, R.drawable.ic_next),
                            "Next",
                            "Next video in the queue",
                            PendingIntent.getBroadcast(
                                    this,
                                    3,
                                    Intent(CONTRACT.ACTION_NEXT_VIDEO),
                                    0
                            )
                    )
            )

            // A missing player or track gives 0 for the width and the height.
            val width: Int = videoService?.mediaPlayer?.currentVideoTrack?.width ?: 0
            val height: Int = videoService?.mediaPlayer?.currentVideoTrack?.height ?: 0
            val rational = Rational(width, height)

            setPictureInPictureParams(
                    PictureInPictureParams.Builder().setAspectRatio(rational).setActions(
                            actions
                    ).build()
            )

        } catch (e: Throwable) {
        }
    }

    /**
     * Maps stored repeat modes 1 to 4 to icons; any other value leaves the icon as it is.
     */
    private fun setProperIcon(newRepeating: Int) {
        when (newRepeating) {
            1 -> {
                findViewById<ImageView>(R.id.btn_shuffle)
                        .setImageResource(R.drawable.exo_controls_repeat_all)
            }
            2 -> {
                findViewById<ImageView>(R.id.btn_shuffle)
                        .setImageResource(R.drawable.exo_icon_repeat_one)
            }
            3 -> {
                findViewById<ImageView>(R.id.btn_shuffle)
                        .setImageResource(R.drawable.exo_icon_shuffle_on)
            }
            4 -> {
                findViewById<ImageView>(R.id.btn_shuffle)
                        .setImageResource(R.drawable.exo_icon_repeat_off)
            }
        }
    }

    /**
     * With displayName false the label text is still set but not made visible; the hide is posted
     * in either case. Every step resets the layout's scaleX and scaleY to 1, which undoes any
     * pinch zoom.
     */
    private fun resizeSurfaceView(displayName: Boolean = true) {

        try {
            // Cancels every pending hide on the shared handler so the new label isn't cut short by
            // an older post.
            handler?.removeCallbacksAndMessages(null)
            if (displayName)
                findViewById<TextView>(R.id.tv_seeking).visibility = View.VISIBLE
            when (ratio) {
                AspectRatio.Fit -> {
                    findViewById<TextView>(R.id.tv_seeking).text = "  Stretched  "
                    videoService?.mediaPlayer?.videoScale = MediaPlayer.ScaleType.SURFACE_FILL
                    ratio = AspectRatio.Stretch
                }
                AspectRatio.Stretch -> {
                    findViewById<TextView>(R.id.tv_seeking).text = "  Cropped  "
                    videoService?.mediaPlayer?.videoScale = MediaPlayer.ScaleType.SURFACE_FIT_SCREEN
                    ratio = AspectRatio.Cropped
                }
                AspectRatio.Cropped -> {
                    findViewById<TextView>(R.id.tv_seeking).text = "  100%  "
                    videoService?.mediaPlayer?.videoScale = MediaPlayer.ScaleType.SURFACE_ORIGINAL
                    ratio = AspectRatio.HundredPercent
                }
                AspectRatio.HundredPercent -> {

                    findViewById<TextView>(R.id.tv_seeking).text = "  Fit  "
                    videoService?.mediaPlayer?.videoScale = MediaPlayer.ScaleType.SURFACE_BEST_FIT
                    ratio = AspectRatio.Fit
                }
            }
            findViewById<VLCVideoLayout>(R.id.video_layout).scaleX = 1f
            findViewById<VLCVideoLayout>(R.id.video_layout).scaleY = 1f
            handler!!.postDelayed(
                    hideInfo,
                    600
            )
        } catch (e: Exception) {
            val msg = "error occurred ${e.message}"
            VionUtils.showToast(this, msg)
            VionUtils.log(msg)
        }


    }


    /**
     * The background item's check state is read from preferences; invalidateOptionsMenu after a
     * toggle calls this again to refresh it.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.player_menu, menu)
        menu?.findItem(R.id.item_background)?.isChecked = VionUtils.getBackgroundPlay(this)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.item_audio_tracks -> {
                PlayerUtils.showAudioTrackDialog(this, videoService?.mediaPlayer)
            }
            R.id.item_subtitle_tracks -> {
                PlayerUtils.showSubtitlesTrackDialog(this, videoService?.mediaPlayer)
            }
            R.id.item_sleeptimer -> {
                SleepTimerDialog().show(supportFragmentManager, "")
            }
            R.id.item_online_subtitle -> {
                OnlineSubtitlesDialog(currentVideo).show(supportFragmentManager, "")
            }
            R.id.item_open_subtitle -> {
                chooseSubtitles()
            }
            // Does nothing below API 26. Up to API 29 it enters picture-in-picture without params
            // and relies on setPipParams for the actions and ratio. Above that it passes the
            // actions directly and setPipParams returns early, so the toggle icon stays ic_pause.
            R.id.item_popup -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                        val actions = ArrayList<RemoteAction>()
                        actions.add(
                                RemoteAction(
                                        Icon.createWithResource(this, R.drawable.ic_previous),
                                        "Previous",
                                        "Previous video in the queue",
                                        PendingIntent.getBroadcast(
                                                this,
                                                1,
                                                Intent(CONTRACT.ACTION_PREVIOUS_VIDEO),
                                                0
                                        )
                                )
                        )
                        actions.add(
                                RemoteAction(
                                        Icon.createWithResource(this, R.drawable.ic_pause),
                                        "Toggle",
                                        "Toggle playback",
                                        PendingIntent.getBroadcast(
                                                this,
                                                2,
                                                Intent(CONTRACT.ACTION_TOGGLE_VIDEO),
                                                0
                                        )
                                )
                        )

                        actions.add(
                                RemoteAction(
                                        Icon.createWithResource(this, R.drawable.ic_next),
                                        "Next",
                                        "Next video in the queue",
                                        PendingIntent.getBroadcast(
                                                this,
                                                3,
                                                Intent(CONTRACT.ACTION_NEXT_VIDEO),
                                                0
                                        )
                                )
                        )

                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                            @Suppress("DEPRECATION")
                            enterPictureInPictureMode()
                        } else {
                            enterPictureInPictureMode(
                                    PictureInPictureParams.Builder().setActions(actions)
                                            .build()
                            )
                        }
                        setPipParams()
                    } else {
                        VionUtils.showToast(this, "PIP is disabled by your phone.")
                    }
                }
            }
            // Flips the stored background-play flag that onPause, onStop and onDestroy read.
            R.id.item_background -> {
                val isBg = VionUtils.getBackgroundPlay(this)
                VionUtils.setBackgroundPlay(this, !isBg)
                invalidateOptionsMenu()
            }
        }
        return true
    }

    /**
     * Opens a file picker at the external storage root that shows only subtitle extensions; only
     * the first chosen file goes to the service, and a null or empty choice is ignored.
     */
    private fun chooseSubtitles() {
        val absolutePath = Environment.getExternalStorageDirectory().absolutePath
        val properties = DialogConfig.Builder()
                .initialDirectory(absolutePath)
                .supportFiles(
                        SupportFile(".srt", R.drawable.ic_cc),
                        SupportFile(".ssa", R.drawable.ic_cc),
                        SupportFile(".ass", R.drawable.ic_cc),
                        SupportFile(".xml", R.drawable.ic_cc),
                        SupportFile(".ttml", R.drawable.ic_cc),
                        SupportFile(".dfxp", R.drawable.ic_cc),
                        SupportFile(".sub", R.drawable.ic_cc),
                        SupportFile(".vtt", R.drawable.ic_cc)
                )
                .build()
        val filePickerDialogFragment = FilePickerDialogFragment.Builder()
                .configs(properties)
                .onFilesSelected(object :
                        FilePickerDialogFragment.OnFilesSelectedListener {
                    override fun onFileSelected(files: List<File>?) {
                        if (files == null) return
                        if (files.isEmpty()) return
                        try {
                            videoService?.addSubtitles(Uri.fromFile(files[0]))
                        } catch (e: Exception) {
                            VionUtils.showToast(this@VlcPlayerActivity, R.string.title_error)
                        }
                    }


                })
                .build()
        filePickerDialogFragment.show(supportFragmentManager, null)

    }

    /**
     * Maps a path suffix to a subtitle MIME type; the check is case-sensitive, so ".SRT" and
     * ".sub" both give null.
     */
    private fun getMimeType(path: String): String? {
        var type: String? = null
        when {
            path.endsWith(".srt") -> {
                type = "application/x-subrip"
            }
            path.endsWith(".ssa") -> {
                type = "text/x-ssa"
            }
            path.endsWith(".ass") -> {
                type = "text/x-ssa"
            }
            path.endsWith(".vtt") -> {
                type = "text/vtt"
            }
            path.endsWith(".ttml") -> {
                type = "application/ttml+xml"
            }
            path.endsWith(".dfxp") -> {
                type = "application/ttml+xml"
            }

            path.endsWith(".xml") -> {
                type = "application/ttml+xml"
            }
        }
        return type
    }


    /**
     * distanceX and distanceY are the change since the previous scroll event, but rawDistance is
     * the total vertical travel since the gesture began, which is why brightness and volume start
     * from a base captured once per gesture. A dominant horizontal step sends one seek broadcast,
     * and a positive distanceX (finger moving left) seeks backward.
     */
    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        try {
            displayHeight = resources.displayMetrics.heightPixels
            displayWidth = resources.displayMetrics.widthPixels
            centreHorizontal = displayWidth / 2
            // A null start event throws here, and the catch turns that into a false return.
            val rawStartX = e1!!.getRawX()
            val rawDistance = e1.rawY - e2.rawY

            if (Math.abs(distanceX) > Math.abs(distanceY) + HIGHEST_USER_FINGER_OFFSET) {
                if (distanceX > 0) {
                    seekBackward()
                } else {
                    seekForward()

                }
                VionUtils.formatMillis(0)
            } else if (Math.abs(distanceY) > Math.abs(distanceX) + HIGHEST_USER_FINGER_OFFSET) {
                when {
                    e1.x < centreHorizontal ->
                        onVerticalScroll(rawDistance / displayHeight, 1)
                    e1.x > centreHorizontal ->
                        onVerticalScroll(rawDistance / displayHeight, 2)

                }
            }

        } catch (e: Throwable) {
            e.printStackTrace()
            return false
        }
        return true
    }

    /**
     * Shows the seek overlay, asks the service to seek back, and restarts the hide timer.
     */
    private fun seekBackward() {
        handler?.removeCallbacksAndMessages(null)
        findViewById<TextView>(R.id.tv_seeking).visibility = View.VISIBLE
        sendBroadcast(Intent(CONTRACT.ACTION_SEEK_BACKWARD))
        handler?.postDelayed(
                hideInfo,
                INFO_HIDE_DELAY.toLong()
        )
    }

    /**
     * Same as seekBackward but asks the service to seek forward.
     */
    private fun seekForward() {
        handler?.removeCallbacksAndMessages(null)
        findViewById<TextView>(R.id.tv_seeking).visibility = View.VISIBLE
        sendBroadcast(Intent(CONTRACT.ACTION_SEEK_FORWARD))
        handler?.postDelayed(
                hideInfo,
                INFO_HIDE_DELAY.toLong()
        )
    }

    /**
     * Set in onCreate when the video layout exists; it stays null otherwise, and onTouch then just
     * skips it.
     */
    var multiTouchListener: MultiTouchListener? = null

    /**
     * Returning true lets onTouch report the down event as consumed, so the view keeps getting the
     * gesture's move events and onScroll can fire.
     */
    override fun onDown(e: MotionEvent): Boolean {
        return true
    }

    override fun onShowPress(e: MotionEvent) {
    }

    override fun onLongPress(e: MotionEvent) {
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return true
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        return true
    }

    /**
     * Locked mode returns false, so nothing reacts. Multi-finger events go only to the
     * MultiTouchListener and stamp pointerUptime. A one-finger event goes to both listeners if
     * there was never a pinch or the last one was over 300 ms ago; otherwise it is dropped. If a
     * pinch ends at t=1000, a one-finger move at t=1200 is ignored and one at t=1400 is handled.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (controlMode == ControlMode.modeLocked) return false
        if (event == null) return false
        if (event.pointerCount > 1) {
            gestureMode = GestureMode.multiFinger
            pointerUptime = System.currentTimeMillis()
        } else {
            gestureMode = GestureMode.singleFinger
        }
        // Ending a gesture drops the captured bases so the next swipe starts from the current
        // values, and hides the overlays a second later.
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            mCurVolume = -1
            mCurBrightness = -1f
            handler?.postDelayed(
                    hideInfo,
                    1000
            )
        }
        if (gestureMode == GestureMode.multiFinger && findViewById<VLCVideoLayout>(R.id.video_layout) != null) {
            return multiTouchListener?.onTouch(findViewById(R.id.video_layout), event) ?: false
        } else if (pointerUptime != -1L && System.currentTimeMillis() - pointerUptime > 300) {
            multiTouchListener?.onTouch(findViewById(R.id.video_layout), event)
            return detector!!.onTouchEvent(event)
        } else if (pointerUptime < 0) {
            multiTouchListener?.onTouch(findViewById(R.id.video_layout), event)
            return detector!!.onTouchEvent(event)
        } else
            return false
    }

    /**
     * Location 1 is the left half (brightness); any other value means volume. The doubling makes a
     * full-height swipe worth 2.0, enough to cross the whole range.
     */
    private fun onVerticalScroll(percent: Float, location: Int) {
        if (location == 1) {
            changeBrightness(percent * 2)
        } else {
            changeVolume(percent * 2)
        }
    }

    /**
     * Base 0.5 with percent 0.3 gives 0.8, shown as 80 on a 0..100 bar; results are clamped to
     * 0.01..1. A window brightness of -1 (system default) gives a base of 0.01. Each step is saved
     * so onCreate can restore it.
     */
    private fun changeBrightness(percent: Float) {
        findViewById<SeekBar>(R.id.seekbar_volume).visibility = View.GONE
        findViewById<TextView>(R.id.tv_volume).visibility = View.GONE

        findViewById<SeekBar>(R.id.seekbar_brightness).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_brightness).visibility = View.VISIBLE

        findViewById<SeekBar>(R.id.seekbar_brightness).max = 100
        if (mCurBrightness == -1f) {
            mCurBrightness = window.attributes.screenBrightness
            if (mCurBrightness <= 0.01f) {
                mCurBrightness = 0.01f
            }
        }
        val attributes = window.attributes

        attributes.screenBrightness = mCurBrightness + percent
        if (attributes.screenBrightness >= 1) {
            attributes.screenBrightness = 1.0f
        } else if (attributes.screenBrightness <= 0.01f) {
            attributes.screenBrightness = 0.01f
        }
        window.attributes = attributes
        // Saved under BRIGHTNESS_KEY so onCreate can restore it the next time the player opens, if the
        // brightness preference is on.
        VionUtils.getPrefs(this)?.edit()?.putFloat(CONTRACT.BRIGHTNESS_KEY, attributes.screenBrightness)?.apply()
        val p = attributes.screenBrightness * 100
        findViewById<SeekBar>(R.id.seekbar_brightness).progress = p.toInt()
        findViewById<TextView>(R.id.tv_brightness).text = p.toInt().toString()


    }

    /**
     * Volume is shifted by the swipe share of the maximum and clamped to 0..max: max 15, base 5
     * and percent 0.4 give 6 + 5 = 11. toInt truncates toward zero, so small steps can round to no
     * change.
     */
    private fun changeVolume(percent: Float) {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        mMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        findViewById<TextView>(R.id.tv_brightness).visibility = View.GONE
        findViewById<SeekBar>(R.id.seekbar_brightness).visibility = View.GONE

        findViewById<SeekBar>(R.id.seekbar_volume).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_volume).visibility = View.VISIBLE

        findViewById<SeekBar>(R.id.seekbar_volume).max = mMaxVolume

        if (mCurVolume == -1) {
            mCurVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            if (mCurVolume < 0.01f) {
                mCurVolume = 0
            }
        }

        var index: Int = (mMaxVolume * percent).toInt() + mCurVolume
        if (index > mMaxVolume) {
            index = mMaxVolume
        }
        if (index < 0.01f) {
            index = 0
        }

        // Raising the volume above 0 by swipe clears the muted state and its button highlight,
        // leaving cachedVolume as it was.
        if (index > 0 && volumeMode == VolumeMode.muted) {
            volumeMode = VolumeMode.unmuted
            findViewById<ImageView>(R.id.btn_volume).isActivated = false
        }

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0)
        findViewById<SeekBar>(R.id.seekbar_volume).progress = index
        findViewById<TextView>(R.id.tv_volume).text = index.toString()

    }

    /**
     * Entering picture-in-picture locks the screen and then hides the unlock button, so the small
     * window shows no controls. On leaving, a window that was stopped (stopCalled) closes the
     * activity; otherwise unlocking brings the controls back.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        if (isInPictureInPictureMode) {
            onClick(findViewById(R.id.btn_lock))
            findViewById<ImageView>(R.id.btn_unlock).visibility = View.GONE
        } else {
            if (stopCalled) {
                finish()
            } else {
                onClick(findViewById<ImageView>(R.id.btn_unlock))
            }
        }
    }

    override fun onCustomViewLongClick(event: MotionEvent, customView: View) {
    }

    /**
     * A single tap toggles the controller; the lock button and picture-in-picture hide it through
     * hideController as well.
     */
    override fun onCustomViewSingleClick(event: MotionEvent, customView: View) {
        if (findViewById<VLCVideoLayout>(R.id.video_layout).isControllerVisible()) {
            findViewById<VLCVideoLayout>(R.id.video_layout).hideController()
        } else {
            findViewById<VLCVideoLayout>(R.id.video_layout).showController()
        }
    }

    /**
     * The left half seeks back and the right half forward, both by broadcast; a tap exactly on the
     * midpoint does nothing. The display size is read before the null check.
     */
    override fun onCustomViewDoubleTap(event: MotionEvent?, customView: View) {
        displayHeight = resources.displayMetrics.heightPixels
        displayWidth = resources.displayMetrics.widthPixels
        centreHorizontal = displayWidth / 2

        if (event == null) return
        if (event.x < centreHorizontal) {
            handler?.removeCallbacksAndMessages(null)
            findViewById<TextView>(R.id.tv_seeking).visibility = View.VISIBLE
            sendBroadcast(Intent(CONTRACT.ACTION_DOUBLE_TAP_SEEK_BACKWARD))
            handler?.postDelayed(
                    hideInfo,
                    INFO_HIDE_DELAY.toLong()
            )
        } else if (event.x > centreHorizontal) {
            handler?.removeCallbacksAndMessages(null)
            findViewById<TextView>(R.id.tv_seeking).visibility = View.VISIBLE
            sendBroadcast(Intent(CONTRACT.ACTION_DOUBLE_TAP_SEEK_FORWARD))
            handler?.postDelayed(
                    hideInfo,
                    INFO_HIDE_DELAY.toLong()
            )
        }

    }


    // extension methods for showing and hiding the controller
    fun VLCVideoLayout.isControllerVisible() =
            this@VlcPlayerActivity.findViewById<View>(R.id.controller).visibility == View.VISIBLE

    /**
     * Also hides the system bars, so the video fills the screen while the controller is hidden.
     */
    fun VLCVideoLayout.hideController() {
        this@VlcPlayerActivity.findViewById<View>(R.id.controller).visibility = View.GONE
        hideSystemUi()
    }

    /**
     * Setting systemUiVisibility to 0 clears the immersive flags, so the system bars come back
     * with the controller.
     */
    @Suppress("DEPRECATION")
    fun VLCVideoLayout.showController() {
        this@VlcPlayerActivity.findViewById<View>(R.id.controller).visibility = View.VISIBLE
        this@VlcPlayerActivity.findViewById<VLCVideoLayout>(R.id.video_layout)?.systemUiVisibility = 0
    }

    /**
     * Uses plain IMMERSIVE rather than sticky, so a swipe from the edge brings the bars back and
     * the system clears these flags until hideController runs again.
     */
    @Suppress("DEPRECATION")
    private fun hideSystemUi() {
        try {
            findViewById<VLCVideoLayout>(R.id.video_layout)?.apply {
                systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) // hide nav bar
            }
        } catch (e: Exception) {
        }
    }
}
