/*
 * Runs the full-screen video player screen: it shows the ExoPlayer owned by a bound VideoService
 * and turns taps, drags and pinches into playback, brightness, volume and zoom changes. onResume
 * starts and binds the service, and onConnected then attaches the player to the PlayerView and
 * observes the service's LiveData for title, play state, video size, seek position and A-B repeat.
 * Most playback commands, such as seek, next, previous, toggle and stopping background play, leave
 * as broadcasts rather than direct calls on the service. Touches go from onTouch either to the
 * MultiTouchListener zoom handler or to the GestureDetector callbacks. A shared Handler schedules
 * hideInfo to clear the short-lived seek, brightness and volume readouts, and picture-in-picture
 * reuses onClick to lock and unlock the controls.
 */
package com.brideto.app.tabVideo

import android.annotation.SuppressLint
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
import android.graphics.Bitmap
import android.graphics.Canvas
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
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.snackbar.Snackbar
import com.brideto.app.ABRepeat.ABRepeatConnector
import com.brideto.app.Configs
import com.brideto.app.R
import com.brideto.app.core.CONTRACT
import com.brideto.app.ads.AdsUtils
import com.brideto.app.core.BrightnessDialog
import com.brideto.app.core.LaunchUtils
import com.brideto.app.core.SleepTimerDialog
import com.brideto.app.core.SpeedDialog
import com.brideto.app.core.VionUtils
import com.brideto.app.core.VolumeDialog
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.core.services.VideoService
import com.brideto.app.dialogFilePicker.model.DialogConfig
import com.brideto.app.dialogFilePicker.model.SupportFile
import com.brideto.app.dialogFilePicker.view.FilePickerDialogFragment
import com.brideto.app.tabVideo.adapters.AudioTracksAdapter
import com.brideto.app.tabVideo.dialogs.OnlineSubtitlesDialog
import com.brideto.app.tabVideo.fragments.AudioTracksFrag
import com.brideto.app.tabVideo.zoom.MultiTouchListener

import java.io.File
import java.util.ArrayList
import kotlin.math.abs

/**
 * Serves as the activity, the click listener, the gesture listener and the touch listener at once,
 * so every button, the PlayerView touches and the GestureDetector callbacks all come back to this
 * one instance. The lint suppression covers platform calls such as isInPictureInPictureMode, which
 * are gated by SDK_INT checks where they are used.
 */
@SuppressLint("NewApi")
class VideoPlayerActivity : AppCompatActivity(), View.OnClickListener, GestureDetector.OnGestureListener, View.OnTouchListener {
    /**
     * Last value of the service's currentGenericFile LiveData, handed to OnlineSubtitlesDialog; it
     * stays null until the first update arrives after binding.
     */
    private var currentGenericFile: ModelGenericFile? = null
    /**
     * Set in onStop and cleared in onResume. onPictureInPictureModeChanged reads it to tell a PiP
     * window that was closed, where the activity is already stopped, from one expanded back to
     * full screen.
     */
    private var stopCalled = false
    /**
     * Margin in pixels by which one scroll axis must exceed the other before onScroll treats a
     * drag as horizontal or vertical. Drags closer to diagonal than this do nothing.
     */
    private val HIGHEST_USER_FINGER_OFFSET = 3
    private val INFO_HIDE_DELAY = 700
    /**
     * Refreshed from the display metrics on every onScroll, so the left/right split and the drag
     * fraction follow the current orientation.
     */
    private var displayWidth = 0
    private var displayHeight = 0
    private var centreHorizontal = 0
    /**
     * Finishes the activity on the kill broadcasts. It is created in onCreate, registered in
     * onStart and unregistered in onDestroy, so it must exist before the first onStart.
     */
    private var killReceiver: BroadcastReceiver? = null
    /**
     * Main-thread handler for hideInfo. Calling removeCallbacksAndMessages(null) on it before each
     * new postDelayed cancels the pending hide, so a readout stays visible for the full delay
     * after the latest change.
     */
    var handler: Handler? = null
    var detector: GestureDetector? = null
    /**
     * Stream maximum, read again at the start of each changeVolume call and used as the seek bar
     * range.
     */
    var mMaxVolume = 0
    /**
     * -1 means no volume drag is in progress. The first changeVolume call of a drag stores the
     * stream volume here, later calls add the drag offset to it, and ACTION_UP in onTouch resets
     * it to -1.
     */
    var mCurVolume = -1
    /**
     * Same sentinel scheme as mCurVolume, but for window brightness on the 0.01 to 1.0 scale.
     */
    var mCurBrightness = -1f
    /**
     * Set by the ServiceConnection and cleared on disconnect. Code that runs before binding sees
     * null, so most uses go through ?. calls.
     */
    private var videoService: VideoService? = null
    /**
     * While locked, onBackPressed ignores back and onTouch returns false, so no gestures reach the
     * player.
     */
    var controlMode = ControlMode.modeUnlocked
    /**
     * Names the layout currently applied to the video surface, and resizeSurfaceView moves to the
     * next one in the order Fit, Stretch, Cropped, HundredPercent. Setting it to HundredPercent
     * before a call therefore forces the Fit layout.
     */
    var ratio = AspectRatio.Stretch
    var volumeMode = VolumeMode.unmuted
    /**
     * Stream volume saved when the mute button mutes, and restored on unmute.
     */
    var cachedVolume = 3
    /**
     * Recomputed on every touch event from its pointer count, and decides whether onTouch hands
     * the event to the zoom listener.
     */
    var gestureMode = GestureMode.singleFinger
    /**
     * Stays null when the player's surface view is not a TextureView, in which case multi-finger
     * touches are simply not consumed.
     */
    var multiTouchListener: MultiTouchListener? = null
    /**
     * -1 until the first multi-finger touch; after that it holds the time of the latest event with
     * two or more pointers, and onTouch uses it to ignore single-finger events for 300 ms after a
     * pinch.
     */
    var pointerUptime: Long = -1
    /**
     * Display size in pixels from getSize, refreshed in onCreate and resizeSurfaceView. The Fit
     * layout and the popup menu item compare x with y to tell landscape from portrait.
     */
    var point: Point = Point(0, 0)

    enum class ControlMode {
        modeLocked, modeUnlocked
    }

    /**
     * The four surface layouts cycled by the crop button; see ratio for the order.
     */
    enum class AspectRatio {
        Fit, Stretch, HundredPercent, Cropped
    }

    enum class VolumeMode {
        muted, unmuted
    }

    enum class GestureMode {
        singleFinger, multiFinger
    }

    /**
     * Renders the view into a new ARGB_8888 bitmap of the view's current size. Before layout the
     * width or height is 0, and Bitmap.createBitmap throws for a zero size.
     */
    fun screenShot(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    /**
     * While the controls are locked, back only shows a toast, so the player cannot be left by
     * accident; otherwise it follows the normal back behaviour.
     */
    override fun onBackPressed() {
        if (controlMode == ControlMode.modeLocked) {
            VionUtils.showToast(this, "locked")
            return
        }
        super.onBackPressed()
    }

    /**
     * Only wires up views here. The player itself is attached in onConnected once the service
     * binds, so the click handlers below must tolerate a null videoService.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)
        // Fills point with the display size before any layout code reads it.
        windowManager.defaultDisplay.getSize(point)
        title = ""
        setSupportActionBar(findViewById(R.id.toolbar))

        // handle rotate icon
        findViewById<View>(R.id.btn_rotate).setOnClickListener(this)
        findViewById<View>(R.id.btn_pip).setOnClickListener(this)
        // enterPip only acts on O and later, so the PiP button is hidden on older releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            findViewById<ImageView>(R.id.btn_pip).visibility = View.GONE
        }

        // handle video speed
        findViewById<View>(R.id.btn_speed).setOnClickListener(this)
        findViewById<View>(R.id.tv_name).setOnClickListener(this)
        findViewById<View>(R.id.btn_lock).setOnClickListener(this)
        findViewById<View>(R.id.btn_prev).setOnClickListener(this)
        findViewById<View>(R.id.btn_next).setOnClickListener(this)
        findViewById<View>(R.id.btn_crop).setOnClickListener(this)
        findViewById<View>(R.id.btn_unlock).setOnClickListener(this)
        findViewById<View>(R.id.btn_shuffle).setOnClickListener(this)
        // The detector calls back into this activity's OnGestureListener methods; onTouch decides
        // which events reach it.
        detector = GestureDetector(this, this)
        findViewById<View>(R.id.player_view).setOnTouchListener(this)
        handler = Handler(Looper.getMainLooper())

        // resizeHuds needs the controller view to exist, so the insets listener is installed once
        // the custom controller is attached to the window.
        findViewById<View>(R.id.custom_controller).addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                resizeHuds()
            }

            override fun onViewDetachedFromWindow(v: View) {

            }
        })

        // Keeps the system bars in step with the controller: immersive when the controller hides,
        // restored when it shows.
        findViewById<PlayerView>(R.id.player_view).setControllerVisibilityListener(PlayerControlView.VisibilityListener { i ->
            if (i == View.GONE) {
                hideSystemUi()
            } else {
                // View.VISIBLE is 0, the same value as SYSTEM_UI_FLAG_VISIBLE, so this clears the
                // immersive flags and brings the system bars back.
                if (findViewById<View>(R.id.player_view) != null) (
                        findViewById<View>(R.id.player_view) as PlayerView
                        ).systemUiVisibility = View.VISIBLE
            }
        })
        // The cast throws when the player's surface is not a TextureView; the exception is
        // swallowed and multiTouchListener stays null.
        try {
            multiTouchListener = MultiTouchListener(findViewById<PlayerView>(R.id.player_view).videoSurfaceView as TextureView, false, true)
        } catch (e: Exception) {
        }
        // Shows the icon for the stored repeat mode at start, before any shuffle-button press.
        setProperIcon(VionUtils.getRepeat(this))
        // Finishes on any broadcast matching the filter registered in onStart; the try guards
        // against failures while the activity is already finishing.
        killReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                try {
                    finish()
                } catch (th: Throwable) {
                }
            }
        }

        // Opens the video list explicitly and then finishes, instead of relying on the back stack
        // to return there.
        findViewById<View>(R.id.btn_back).setOnClickListener {
            LaunchUtils.launchVideos(this@VideoPlayerActivity)
            this@VideoPlayerActivity.finish()
        }
        // night mode
        findViewById<View>(R.id.btn_night).setOnClickListener {
            // Toggles the night cover overlay, and isActivated flips the button's icon state to
            // match.
            if (findViewById<View>(R.id.player_night_cover).visibility == View.GONE) {
                findViewById<View>(R.id.player_night_cover).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.btn_night).isActivated = true
            } else {
                findViewById<View>(R.id.player_night_cover).visibility = View.GONE
                findViewById<ImageView>(R.id.btn_night).isActivated = false
            }
        }
        // Mute saves the current music-stream volume and sets it to 0; unmute writes the saved
        // value back. With flags 0 neither call shows the system volume panel.
        findViewById<View>(R.id.btn_volume).setOnClickListener(View.OnClickListener {
            if (volumeMode === VolumeMode.unmuted) {
                volumeMode = VolumeMode.muted
                val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                cachedVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC)
                am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
                findViewById<ImageView>(R.id.btn_volume).isActivated = true
            } else {
                volumeMode = VolumeMode.unmuted
                val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                am.setStreamVolume(AudioManager.STREAM_MUSIC, cachedVolume, 0)
                findViewById<ImageView>(R.id.btn_volume).isActivated = false
            }
        })
        // A tap opens the brightness dialog, and a long press on the volume button opens the
        // volume dialog.
        findViewById<View>(R.id.btn_brightness).setOnClickListener(View.OnClickListener {
            BrightnessDialog(
                this@VideoPlayerActivity, windowManager
            ).show()
        })
        findViewById<View>(R.id.btn_volume).setOnLongClickListener(View.OnLongClickListener {
            VolumeDialog(
                this@VideoPlayerActivity, windowManager
            ).show()
            true
        })

        // the screenshot button has no action
        findViewById<View>(R.id.btn_screenshot).setOnClickListener(View.OnClickListener {
        })

        // handle ab repeat
        findViewById<View>(R.id.btn_ab_repeat).setOnClickListener {
            // A null LiveData value counts as off, so the first press turns A-B repeat on.
            // postValue delivers later on the main thread, and the abRepeat observer in
            // onConnected then updates the button icon. Before binding nothing happens.
            if (videoService?.abRepeat?.value == true) {
                videoService?.abRepeat?.postValue(false)
            } else {
                videoService?.abRepeat?.postValue(true)
            }
        }
        // A long press reveals the A-B repeat panel, which the MultiTouchListener below lets the
        // user drag around the screen.
        findViewById<View>(R.id.btn_ab_repeat).setOnLongClickListener {
            findViewById<View>(R.id.layout_ab_repeat).visibility = View.VISIBLE
            true
        }
        findViewById<View>(R.id.layout_ab_repeat).setOnTouchListener(MultiTouchListener(findViewById<View>(R.id.layout_ab_repeat), false, true))
    }

    /**
     * After a configuration change such as rotation the old surface size no longer fits the
     * screen, so the ratio is reset to HundredPercent and resizeSurfaceView applies Fit for the
     * new dimensions.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ratio = AspectRatio.HundredPercent
        resizeSurfaceView()
    }

    /**
     * Bridges the bound service to the activity: on connect it stores the service and wires
     * everything in onConnected, and on disconnect only the reference is dropped.
     */
    private val connection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // Assumes the binder comes from VideoService; any other binder type would make this
            // cast throw.
            val binder = service as VideoService.VideoBinder
            videoService = binder.service
            onConnected()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            videoService = null
        }
    }

    /**
     * Runs on every connection. It installs the playback callback, attaches the LiveData observers
     * to this activity's lifecycle and finally hands the ExoPlayer to the PlayerView. Each
     * observer is wrapped separately, so one failure does not stop the rest.
     */
    private fun onConnected() {
        videoService?.playbackCallback = (object : VideoService.Companion.PlaybackCallback {
            // At the end of playback an interstitial ad is requested; any error from the ad code
            // is swallowed so that playback state is not affected.
            override fun onEndReached() {
                try {
                    AdsUtils.loadInterstitialAndShow(this@VideoPlayerActivity, Configs.interstitialVideoComplete)
                } catch (th: Throwable) {
                }
            }
        })
        ABRepeatConnector(this, videoService, findViewById(R.id.layout_ab_repeat))
        try {
            // The button's activated state mirrors the service's abRepeat LiveData, which the
            // click handler in onCreate toggles.
            videoService?.abRepeat?.observe(this) { b ->
                val iv = findViewById<View>(R.id.btn_ab_repeat) as ImageView
                iv.isActivated = b
            }
        } catch (th: Throwable) {
        }
        try {
            // Updates the title text and remembers the file for the online subtitle dialog
            // whenever the service switches videos.
            videoService?.currentGenericFile?.observe(this) { file ->
                val tv = findViewById<View>(R.id.tv_name) as TextView?
                tv!!.text = file?.name
                currentGenericFile = file
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            // Rebuilds the PiP actions on every play-state change so that the toggle icon shows
            // pause while playing and play while paused.
            videoService?.isPlaying()?.observe(this) { b -> setPipParams() }
        } catch (th: Throwable) {
        }
        try {

            // A new video size resets the ratio so that the Fit layout is computed for the new
            // dimensions, and the PiP aspect ratio is refreshed if the window is already in PiP.
            videoService?.vidWidth?.observe(this, object : Observer<Int?> {
                override fun onChanged(integer: Int?) {

                    ratio = AspectRatio.HundredPercent
                    resizeSurfaceView()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (isInPictureInPictureMode) {
                            setPipParams()
                        }
                    }
                }
            })
        } catch (e: Exception) {
        }

        // Sent after the observers are in place, so that updates caused by this broadcast reach
        // the UI.
        sendBroadcast(Intent(CONTRACT.ACTION_PLAY_VIDEO))
        // Shows the seek position as text, for example 1:05 / 3:20, in tv_seeking while a seek
        // gesture makes it visible. The duration falls back to 0 when there is no player.
        videoService?.timeSeeked?.observe(this, Observer { aLong: Long? ->
            val current = VionUtils.formatMillis(aLong!!)
            val duration = VionUtils.formatMillis(videoService?.exoPlayer?.duration ?: 0L)
            val tv = findViewById<View>(R.id.tv_seeking) as TextView?
            tv!!.text = "$current / $duration"
        })

        // The player is attached last, after the callbacks and observers are set up.
        findViewById<PlayerView>(R.id.player_view).player = videoService?.exoPlayer
    }

    /**
     * Registers killReceiver, which onCreate has already created, for both kill actions.
     */
    override fun onStart() {
        super.onStart()
        val pauseFilter = IntentFilter()
        pauseFilter.addAction(CONTRACT.ACTION_KILL_APPLICATION)
        pauseFilter.addAction(CONTRACT.ACTION_KILL_VIDEO_SERVICE)
        registerReceiver(killReceiver, pauseFilter)
    }

    /**
     * The service is started as well as bound, so it keeps running after this activity unbinds;
     * that lets playback continue in the background.
     */
    override fun onResume() {
        super.onResume()
        stopCalled = false
        startService(Intent(this, VideoService::class.java))
        val i = Intent(this, VideoService::class.java)
        bindService(i, connection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Before N an activity that is paused is no longer visible, so background playback is stopped
     * here unless the user enabled it. On N and later onStop handles this.
     */
    override fun onPause() {
        super.onPause()
        VionUtils.log("onPause player acitivity")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (!VionUtils.getBackgroundPlay(this)) {
                val intent = Intent(CONTRACT.ACTION_STOP_BACKGROUND_PLAYING)
                sendBroadcast(intent)
            }
        }
    }

    /**
     * From N on, an activity can stay visible while paused in multi-window or PiP, so background
     * playback is stopped only once the activity is actually stopped. stopCalled also tells
     * onPictureInPictureModeChanged that the PiP window was closed.
     */
    override fun onStop() {
        super.onStop()
        VionUtils.log("onStop player acitivity")
        stopCalled = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!VionUtils.getBackgroundPlay(this)) {
                val intent = Intent(CONTRACT.ACTION_STOP_BACKGROUND_PLAYING)
                sendBroadcast(intent)
            }
        }
    }

    override fun onWindowAttributesChanged(params: WindowManager.LayoutParams) {

        super.onWindowAttributesChanged(params)
    }


    /**
     * Leaving multi-window reinstalls the insets handling so that the controller padding matches
     * the full-screen system bars again.
     */
    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        if (!isInMultiWindowMode) {
            resizeHuds()
        }
    }

    /**
     * Pads the custom controller by the system window insets, so its buttons clear the status and
     * navigation bars, and gives the unlock button the same margins. It does nothing in PiP, where
     * the controls are hidden anyway.
     */
    fun resizeHuds() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (isInPictureInPictureMode) {
                return
            }
        }
        try {
            if (findViewById<View?>(R.id.custom_controller) != null) {
                // The listener runs on each insets dispatch, so the padding is recomputed on
                // rotation or when the bars change rather than only once.
                findViewById<RelativeLayout>(R.id.custom_controller).setOnApplyWindowInsetsListener { v, insets ->
                    if (findViewById<View?>(R.id.custom_controller) != null) {
                        findViewById<RelativeLayout>(R.id.custom_controller).setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
                    }

                    //set some margins
                    val p = findViewById<View>(R.id.btn_unlock).layoutParams as ConstraintLayout.LayoutParams
                    // The unlock button stays visible while the controller is hidden, so it needs
                    // its own inset margins.
                    p.setMargins(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
                    VionUtils.log(
                        "margins " +
                                "left "
                                + insets.systemWindowInsetLeft +
                                "top " +
                                insets.systemWindowInsetTop +
                                "Right " +
                                insets.systemWindowInsetRight +
                                "Bottom " +
                                insets.systemWindowInsetBottom + ""
                    )
                    findViewById<View>(R.id.btn_unlock).layoutParams = p
                    // Consuming the insets stops child views from applying the same insets a
                    // second time.
                    insets.consumeSystemWindowInsets()
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Undoes the receiver registration from onStart and the binding from onResume.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(killReceiver)
        unbindService(connection)
    }

    /**
     * A single tap toggles the controller; the true return marks the tap as handled.
     */
    override fun onSingleTapUp(e: MotionEvent): Boolean {
        if (findViewById<PlayerView>(R.id.player_view).isControllerVisible) {
            findViewById<PlayerView>(R.id.player_view).hideController()
        } else {
            findViewById<PlayerView>(R.id.player_view).showController()
        }
        return true
    }

    /**
     * Returning true on down makes onTouch claim the gesture, so the view keeps receiving the
     * scroll and tap events that follow.
     */
    override fun onDown(e: MotionEvent): Boolean {
        return true
    }

    override fun onShowPress(e: MotionEvent) {}
    override fun onLongPress(e: MotionEvent) {}
    /**
     * Horizontal drags seek one step per scroll event. Vertical drags on the left half change
     * brightness and on the right half change volume, by a fraction of the display height measured
     * from the start of the gesture. Any exception, such as a null start event, returns false.
     */
    override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
        try {
            val dm = resources.displayMetrics
            displayWidth = dm.widthPixels
            displayHeight = dm.heightPixels
            centreHorizontal = displayWidth / 2
            // e1 is the down event of the gesture, so diffY is the total upward travel since the
            // finger touched, not the step since the last callback.
            val diffX = e1!!.rawX - e2!!.rawX
            val diffY = e1.rawY - e2.rawY
            if (abs(distanceX) > abs(distanceY) + HIGHEST_USER_FINGER_OFFSET) {
                // GestureDetector reports distanceX as previous x minus current x, so a positive
                // value means the finger moved left, which seeks backward.
                if (distanceX > 0) {
                    seekBackward()
                } else {
                    seekForward()
                }
                VionUtils.formatMillis(0L)
            } else if (abs(distanceY) > abs(distanceX) + HIGHEST_USER_FINGER_OFFSET) {
                // A touch that starts exactly on the centre column matches neither branch and
                // changes nothing.
                if (e1.x < centreHorizontal) {
                    // Example: on a 2000 px tall display, a drag 500 px upward gives 0.25, which
                    // onVerticalScroll doubles to 0.5.
                    onVerticalScroll(diffY / displayHeight, 1)
                } else if (e1.x > centreHorizontal) {
                    onVerticalScroll(diffY / displayHeight, 2)
                }
            }
            return true
        } catch (th: Throwable) {
            th.printStackTrace()
            return false
        }
    }

    /**
     * Flings are consumed without action; seeking is driven by onScroll alone.
     */
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        return true
    }

    /**
     * Cancels any pending hide, asks the service to seek by broadcast and shows tv_seeking. The
     * timeSeeked observer fills in its text, and hideInfo clears it one second after the last
     * seek. seekForward works the same way in the other direction.
     */
    private fun seekBackward() {
        if (handler != null) handler!!.removeCallbacksAndMessages(null)
        sendBroadcast(Intent(CONTRACT.ACTION_SEEK_BACKWARD))
        val tv = findViewById<View>(R.id.tv_seeking) as TextView?
        tv!!.visibility = View.VISIBLE
        if (handler != null) handler!!.postDelayed(hideInfo, 1000L)
    }

    private fun seekForward() {
        if (handler != null) handler!!.removeCallbacksAndMessages(null)
        sendBroadcast(Intent(CONTRACT.ACTION_SEEK_FORWARD))
        val tv = findViewById<View>(R.id.tv_seeking) as TextView?
        tv!!.visibility = View.VISIBLE
        if (handler != null) handler!!.postDelayed(hideInfo, 1000L)
    }

    /**
     * One handler for all the controller buttons, dispatched on view id. Each branch returns after
     * it acts, except rotate, whose later checks simply do not match.
     */
    override fun onClick(v: View?) {
        if (v?.id == R.id.btn_shuffle) {
            try {
                // The mode is stored as an int from 1 to 4; setProperIcon shows which icon each
                // value gets. A missing or unknown value moves to 4.
                var repeatMode = VionUtils.getRepeat(this)
                // cycles repeat all -> off -> shuffle -> repeat one -> repeat all
                repeatMode = when (repeatMode) {
                    1 -> {
                        4
                    }
                    2 -> {
                        1
                    }
                    3 -> {
                        2
                    }
                    4 -> {
                        3
                    }
                    else -> {
                        4
                    }
                }
                VionUtils.storeRepeat(this, repeatMode)
                setProperIcon(repeatMode)
            } catch (e: Exception) {
            }
            return
        }
        if (v?.id == R.id.btn_rotate) {
            // Requests the opposite orientation using the sensor variant, so the device may still
            // flip within that orientation; the immersive UI is then applied again.
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                VionUtils.log("onClick: IS PORTRAIT. REQUESTING LANDSCAPE..........")
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            } else {
                VionUtils.log("onClick: IS LANDSCAPE. REQUESTING PORTRAIT..........")
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
            hideSystemUi()
        }
        if (v?.id == R.id.btn_pip) {
            enterPip()
            return
        }
        if (v?.id == R.id.btn_speed) {
            // The dialog receives the service's player directly, which is null if the service has
            // not bound yet.
            SpeedDialog(this, windowManager, videoService?.exoPlayer).show()
            return
        }
        if (v?.id == R.id.btn_prev) {
            sendBroadcast(Intent(CONTRACT.ACTION_PREVIOUS_VIDEO))
            return
        }
        if (v?.id == R.id.btn_next) {
            sendBroadcast(Intent(CONTRACT.ACTION_NEXT_VIDEO))
            return
        }
        // Moves to the next surface layout; see ratio and resizeSurfaceView.
        if (v?.id == R.id.btn_crop) {
            resizeSurfaceView()
            return
        }
        // Locking switches the controller off completely, so taps cannot bring it back, and shows
        // only the unlock button. Together with onTouch and onBackPressed this blocks all input
        // except unlocking.
        if (v?.id == R.id.btn_lock) {
            findViewById<PlayerView>(R.id.player_view).controllerAutoShow = false
            findViewById<PlayerView>(R.id.player_view).hideController()
            findViewById<PlayerView>(R.id.player_view).useController = false
            controlMode = ControlMode.modeLocked
            findViewById<View>(R.id.btn_unlock).visibility = View.VISIBLE
            return
        }
        // Reverses the lock: the controller can again be shown by taps and automatically.
        if (v?.id == R.id.btn_unlock) {
            controlMode = ControlMode.modeUnlocked
            findViewById<View>(R.id.btn_unlock).visibility = View.GONE
            findViewById<PlayerView>(R.id.player_view).useController = true
            findViewById<PlayerView>(R.id.player_view).controllerAutoShow = true
            return
        }
    }

    /**
     * Enters PiP on O and later when the device supports it. On Q and below it enters without
     * params and relies on setPipParams for the actions and aspect ratio; above Q it passes the
     * actions up front.
     */
    fun enterPip() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                // get previous, play/pause and next button intents
                val context: Context = this
                val previousIntent = Intent(CONTRACT.ACTION_PREVIOUS_VIDEO)
                // Each action gets its own request code and intent action, so the three
                // PendingIntents stay separate and each broadcasts its own command.
                val previousPendingIntent = PendingIntent.getBroadcast(context, 1, previousIntent, 0)
                val playIntent = Intent(CONTRACT.ACTION_TOGGLE_VIDEO)
                val playPendingIntent = PendingIntent.getBroadcast(context, 2, playIntent, 0)
                val nextIntent = Intent(CONTRACT.ACTION_NEXT_VIDEO)
                val nextPendingIntent = PendingIntent.getBroadcast(context, 3, nextIntent, 0)

                // create action
                val iconPrevious = Icon.createWithResource(context, R.drawable.ic_previous)
                val iconPlay = Icon.createWithResource(context, R.drawable.ic_pause)
                val iconNext = Icon.createWithResource(context, R.drawable.ic_next)

                val actions: MutableList<RemoteAction> = ArrayList()
                actions.add(RemoteAction(iconPrevious, "Previous", "Previous video in the queue", previousPendingIntent))
                actions.add(RemoteAction(iconPlay, "Toggle", "Toggle playback", playPendingIntent))
                actions.add(RemoteAction(iconNext, "Next", "Next video in the queue", nextPendingIntent))
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                        enterPictureInPictureMode()

                    } else {
                        enterPictureInPictureMode(PictureInPictureParams.Builder().setActions(actions).build())
                    }
                // On Q and below this supplies the actions and the aspect ratio that
                // enterPictureInPictureMode was called without; above Q it does nothing.
                setPipParams()
            } else {
                VionUtils.showToast(this, "PIP is disabled by your phone.")
            }
        }
    }

    /**
     * Refreshes the PiP actions and the aspect ratio while in PiP on O through Q; it is called
     * from enterPip, from the play-state observer and after a video size change. Any failure, such
     * as an aspect ratio the system rejects, is swallowed, and the window keeps its previous
     * params.
     */
    fun setPipParams() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (isInPictureInPictureMode) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    try {
                        // get previous, play/pause and next button intents
                        val context: Context = this
                        val previousIntent = Intent(CONTRACT.ACTION_PREVIOUS_VIDEO)
                        val previousPendingIntent = PendingIntent.getBroadcast(context, 1, previousIntent, 0)
                        val playIntent = Intent(CONTRACT.ACTION_TOGGLE_VIDEO)
                        val playPendingIntent = PendingIntent.getBroadcast(context, 2, playIntent, 0)
                        val nextIntent = Intent(CONTRACT.ACTION_NEXT_VIDEO)
                        val nextPendingIntent = PendingIntent.getBroadcast(context, 3, nextIntent, 0)
                        val iconPrevious = Icon.createWithResource(context, R.drawable.ic_previous)
                        var iconPlay: Icon? = null
                        // The toggle action shows pause while playing and play otherwise, which is
                        // why the isPlaying observer calls this method.
                        if (videoService?.isPlaying()?.value == true) iconPlay = Icon.createWithResource(context, R.drawable.exo_icon_pause) else iconPlay = Icon.createWithResource(context, R.drawable.exo_icon_play)
                        val iconNext = Icon.createWithResource(this, R.drawable.ic_next)
                        val actions: MutableList<RemoteAction> = ArrayList()
                        actions.add(RemoteAction(iconPrevious, "Previous", "Previous video in the queue", previousPendingIntent))
                        actions.add(RemoteAction(iconPlay, "Toggle", "Toggle playback", playPendingIntent))
                        actions.add(RemoteAction(iconNext, "Next", "Next video in the queue", nextPendingIntent))
                        // The window's ratio follows the video; for example, a 1280x720 video
                        // gives 16:9. Either size falls back to 0 when there is no service.
                        val params = PictureInPictureParams.Builder().setAspectRatio(Rational(videoService?.videoWidth ?: 0, videoService?.videoHeight ?: 0)).setActions(actions).build()
                            setPictureInPictureParams(params)


                    } catch (e: Throwable) {
                    }
                }
            }
        }
    }

    /**
     * Maps the stored repeat mode to the shuffle button's icon: 1 repeat all, 2 repeat one, 3
     * shuffle, 4 repeat off. Other values leave the icon unchanged.
     */
    private fun setProperIcon(repeatMode: Int) {
        when (repeatMode) {
            4 -> {
                (findViewById<View>(R.id.btn_shuffle) as ImageView).setImageResource(R.drawable.exo_icon_repeat_off)
            }
            3 -> {
                (findViewById<View>(R.id.btn_shuffle) as ImageView).setImageResource(R.drawable.exo_icon_shuffle_on)
            }
            2 -> {
                (findViewById<View>(R.id.btn_shuffle) as ImageView).setImageResource(R.drawable.exo_icon_repeat_one)
            }
            1 -> {
                (findViewById<View>(R.id.btn_shuffle) as ImageView).setImageResource(R.drawable.exo_controls_repeat_all)
            }
        }
    }

    /**
     * When focus goes to a dialog, menu or another window, the controller is hidden so it does not
     * stay up behind it.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (!hasFocus) {
            if (findViewById<View?>(R.id.player_view) != null) (findViewById<View>(R.id.player_view) as PlayerView?)!!.hideController()
        }
    }

    /**
     * Applies the layout that follows the current ratio, shows its name in tv_seeking for 500 ms
     * and stores the new ratio. The surface is centred and its pinch scale reset. Any exception,
     * including a null service before binding, is reported in a Snackbar instead.
     */
    private fun resizeSurfaceView() {
        windowManager.defaultDisplay.getSize(point)
        try {
            handler?.removeCallbacksAndMessages(null)
            findViewById<View>(R.id.tv_seeking).visibility = View.VISIBLE
            val params = findViewById<PlayerView>(R.id.player_view).videoSurfaceView!!.layoutParams
            when (ratio) {
                AspectRatio.HundredPercent -> {
                    VionUtils.log("fitting....")
                    (findViewById<View>(R.id.tv_seeking) as TextView?)!!.text = "  Fit  "
                    // Fit example in landscape: with a 1920x1080 display and a 1280x720 video, r
                    // is about 1.78, so the height is 1080 and the width 1920. In portrait with a
                    // 1080x1920 display, r = 720/1280 = 0.5625, so the width is 1080 and the
                    // height 607.
                    if (point.x > point.y) {
                        VionUtils.log("video is wide and in landscape mode")
                        params.height = point.y
                        val r = videoService!!.videoWidth.toFloat() / videoService!!.videoHeight.toFloat()
                        params.width = (point.y * r).toInt()
                    } else {
                        VionUtils.log("in portrait mode")
                        params.width = point.x
                        val r = videoService!!.videoHeight.toFloat() / videoService!!.videoWidth.toFloat()
                        params.height = (point.x * r).toInt()
                    }
                    ratio = AspectRatio.Fit
                }
                AspectRatio.Fit -> {
                    (findViewById<View>(R.id.tv_seeking) as TextView?)!!.text = "  Stretched  "
                    // Stretch simply gives the surface the player view's own size and ignores the
                    // video's ratio.
                    params.height = findViewById<View>(R.id.player_view).height
                    params.width = findViewById<View>(R.id.player_view).width
                    ratio = AspectRatio.Stretch
                    VionUtils.log("Stretched")
                }
                AspectRatio.Stretch -> {
                    (findViewById<View>(R.id.tv_seeking) as TextView?)!!.text = "  Cropped  "
                    // Cropped fills the longer side of the player and scales the other side by the
                    // video ratio, so it may overflow. Example: a 1920x1080 view and a 640x480
                    // video give r = 0.75 and a height of 1440, cropped top and bottom. In a
                    // portrait view the height is kept and the width follows.
                    if (findViewById<View>(R.id.player_view).width > findViewById<View>(R.id.player_view).height) {
                        val videoHeight = videoService!!.videoHeight
                        val videoWidth = videoService!!.videoWidth
                        val screenWidth = findViewById<View>(R.id.player_view).width.toFloat()
                        val width = findViewById<View>(R.id.player_view).width.toFloat()
                        val r = videoHeight.toFloat() / videoWidth.toFloat()
                        val height = width * r
                        params.height = height.toInt()
                        params.width = width.toInt()
                        VionUtils.log("height $height    and width  $width     screenHeigth $screenWidth       R $r   videoWidth $videoWidth")
                    } else {
                        val r = videoService!!.videoWidth.toFloat() / videoService!!.videoHeight.toFloat()
                        params.height = findViewById<View>(R.id.player_view).height
                        params.width = (r * findViewById<View>(R.id.player_view).height).toInt()
                    }
                    ratio = AspectRatio.Cropped
                    VionUtils.log("Cropped")
                }
                AspectRatio.Cropped -> {
                    (findViewById<View>(R.id.tv_seeking) as TextView?)!!.text = "  100%  "
                    // 100% takes the smaller of the video size and the view size for each axis
                    // separately. Example: a 640x480 video in a 1920x1080 view stays 640x480,
                    // while a 3840x2160 video is capped at 1920x1080.
                    val height = if (videoService!!.videoHeight < findViewById<View>(R.id.player_view).height) videoService!!.videoHeight else findViewById<View>(R.id.player_view).height
                    val width = if (videoService!!.videoWidth < findViewById<View>(R.id.player_view).width) videoService!!.videoWidth else findViewById<View>(R.id.player_view).width
                    params.height = height
                    params.width = width
                    ratio = AspectRatio.HundredPercent
                    VionUtils.log("100%")
                }
            }
            (params as FrameLayout.LayoutParams).gravity = Gravity.CENTER
            findViewById<PlayerView>(R.id.player_view).videoSurfaceView!!.layoutParams = params
            // Clears any pinch zoom from the MultiTouchListener, so each new layout starts
            // unscaled.
            findViewById<PlayerView>(R.id.player_view).videoSurfaceView?.scaleX = 1.0f
            findViewById<PlayerView>(R.id.player_view).videoSurfaceView?.scaleY = 1.0f
            handler!!.postDelayed(hideInfo, 500L)
        } catch (th: Exception) {
            Snackbar.make(findViewById(R.id.player_view), "error occurred " + th.message, Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * Hides every transient readout at once, whichever gesture showed it. It is posted with delays
     * by the seek, resize and touch-up paths, and each path cancels the pending one first.
     */
    private val hideInfo = Runnable {
        try {
            (findViewById<View>(R.id.seekbar_volume) as SeekBar).visibility = View.GONE
            (findViewById<View>(R.id.seekbar_brightness) as SeekBar).visibility = View.GONE
            (findViewById<View>(R.id.tv_seeking) as TextView).text = ""
            findViewById<View>(R.id.tv_seeking).visibility = View.GONE
            findViewById<View>(R.id.tv_brightness).visibility = View.GONE
            findViewById<View>(R.id.tv_volume).visibility = View.GONE
        } catch (th: Exception) {
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.player_menu, menu)
        // The checkbox reflects the stored background-play preference each time the menu is built.
        if (menu != null) {
            val item = menu.findItem(R.id.item_background)
            if (item != null) item.isChecked = VionUtils.getBackgroundPlay(this)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val id = item.itemId
        if (id == R.id.item_sleeptimer) {
            SleepTimerDialog().show(this@VideoPlayerActivity.supportFragmentManager,"")
        }else
        if (id == R.id.item_background) {
            // Flips the preference and rebuilds the menu, so onCreateOptionsMenu shows the new
            // check state.
            VionUtils.setBackgroundPlay(this, !VionUtils.getBackgroundPlay(this))
            invalidateOptionsMenu()
        } else if (id == R.id.item_open_subtitle) {
            chooseSubtitles()
        } else if (id == R.id.item_popup) {
            // When point is wider than tall the activity first asks for portrait and then enters
            // PiP; otherwise it enters PiP directly.
            if (point.x > point.y) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                enterPip()
            } else {
                enterPip()
            }
        } else if (id == R.id.item_online_subtitle) {
            // Receives currentGenericFile, which is null until the service has reported a file.
            OnlineSubtitlesDialog(currentGenericFile).show(supportFragmentManager, "")
        } else if (id == R.id.item_audio_tracks) {
            // Lists the service's tracks in a dialog. A click replaces the selection overrides so
            // that the chosen track is played.
            val list = videoService?.tracksList
            val adapter = AudioTracksAdapter()
            adapter.setList(list)
            adapter.setClickListener(object : AudioTracksAdapter.ClickListener {
                override fun onClicked(trackType: String?, groupIndex: Int, trackIndex: Int) {
                    if (videoService == null) return
                    // Null when the service or its track selector is missing, in which case no
                    // override is set below.
                    val mappedTrackInfo = if (videoService != null && videoService!!.trackSelector != null) videoService!!.trackSelector!!.currentMappedTrackInfo else null
                     val parameters=  videoService?.trackSelector?.parameters
                    val builder = parameters?.buildUpon()

                    // The value named groupIndex serves as the renderer index in each of these
                    // calls. The renderer is re-enabled and its old overrides cleared before the
                    // new one is set.
                    builder?.clearSelectionOverrides(groupIndex)?.setRendererDisabled(groupIndex, false)
                    // Selects track group trackIndex within that renderer, and track 0 inside that
                    // group, marked as a manual selection.
                    val overrides = DefaultTrackSelector.SelectionOverride(trackIndex, IntArray(1) { 0 }, C.SELECTION_REASON_MANUAL)
                    val groups = mappedTrackInfo?.getTrackGroups(groupIndex)
                    if (groups != null && builder != null)
                        builder.setSelectionOverride(groupIndex, groups, overrides)
                    if (builder != null)
                        // Writing the builder back to the selector applies the change to playback.
                        videoService?.trackSelector?.setParameters(builder)
                }
            })

            val frag = AudioTracksFrag(adapter)
            // The adapter gets a reference to the dialog it is shown in.
            adapter.setDialog(frag)
            frag.show(supportFragmentManager, "")
        }




        return true
    }

    /**
     * Opens a file picker at the external storage root, limited to the listed subtitle extensions,
     * and adds the chosen file to the service as a subtitle track.
     */
    private fun chooseSubtitles() {
        val rootPath = Environment.getExternalStorageDirectory().absolutePath

        val srtFile = SupportFile(".srt", R.drawable.ic_cc)
        val ssaFile = SupportFile(".ssa", R.drawable.ic_cc)
        val assFile = SupportFile(".ass", R.drawable.ic_cc)
        val xmlFile = SupportFile(".xml", R.drawable.ic_cc)
        val ttmlFile = SupportFile(".ttml", R.drawable.ic_cc)
        val dfxpFile = SupportFile(".dfxp", R.drawable.ic_cc)
        val subFile = SupportFile(".sub", R.drawable.ic_cc)
        val vttFile = SupportFile(".vtt", R.drawable.ic_cc)

        val config = DialogConfig.Builder()
                .initialDirectory(rootPath)
                .supportFiles(srtFile, ssaFile, assFile, xmlFile, ttmlFile, dfxpFile, subFile, vttFile)
                .build()

        val filePickerDialogFragment = FilePickerDialogFragment.Builder()
                .configs(config)
                .onFilesSelected(object : FilePickerDialogFragment.OnFilesSelectedListener {
                    override fun onFileSelected(data: List<File>?) {
                        // An empty or null selection does nothing, and only the first selected
                        // file is used.
                        if (data == null || data.size <= 0) return
                        val path:String = data[0].absolutePath
                        // getMimeType returns null for .sub and for extensions in other letter
                        // cases, and the SubRip type below is used in those cases.
                        val mimeType = getMimeType(path)
                        val uri = Uri.parse(path)
                        try {
                            // A failure to add the subtitle shows an error toast rather than
                            // closing the player.
                            videoService?.addSubtitles(uri, mimeType ?: "application/x-subrip")
                        } catch (e:Exception) {
                            VionUtils.showToast(this@VideoPlayerActivity, R.string.title_error)
                        }
                    }

                })
                .build()
        filePickerDialogFragment.show(supportFragmentManager, null)
    }

    /**
     * Matches the path's ending with case-sensitive endsWith checks, so ".SRT" gets null just like
     * any unlisted extension.
     */
    private fun getMimeType(path: String): String? {
        var mimeType: String? = null
        if (path.endsWith(".srt")) {
            // application/x-subrip is adopted as MimeType for Subrip files.
            mimeType = "application/x-subrip"
        } else if (path.endsWith(".ssa") || path.endsWith(".ass")) {
            // text/x-ssa is adopted as MimeType for SubStation Alpha subtitle files.
            mimeType = "text/x-ssa"
        } else if (path.endsWith(".vtt")) {
            // text/vtt is adopted as MimeType for WebVTT files.
            mimeType = "text/vtt"
        } else if (path.endsWith(".ttml") || path.endsWith(".dfxp") || path.endsWith(".xml")) {
            // application/ttml+xml is adopted as MimeType for TTML files.
            mimeType = "application/ttml+xml"
        }
        return mimeType
    }

    /**
     * Hides the status and navigation bars and lets the layout extend under them; the IMMERSIVE
     * flag keeps them hidden until the user swipes from an edge.
     */
    private fun hideSystemUi() {
        try {
            if (findViewById<View?>(R.id.player_view) != null) {
                (findViewById<View>(R.id.player_view) as PlayerView?)!!.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Routes each touch on the player view: nothing while locked, multi-finger events to the zoom
     * listener, and single-finger events to the GestureDetector. Single-finger events within 300
     * ms of the last multi-finger event are dropped, so lifting one finger after a pinch does not
     * start a seek or a volume drag.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (controlMode === ControlMode.modeLocked) return false
        if (event == null) return false
        // The mode is recomputed on every event, so a gesture switches to zoom as soon as a second
        // finger lands.
        if (event.pointerCount > 1) {
            gestureMode = GestureMode.multiFinger
            pointerUptime = System.currentTimeMillis()
        } else {
            gestureMode = GestureMode.singleFinger
        }
        // The end of a gesture clears the cached start values, so the next drag reads fresh volume
        // and brightness, and the readouts hide one second later.
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            mCurVolume = -1
            mCurBrightness = -1f
            if (handler != null) handler!!.postDelayed(hideInfo, 1000L)
        }
        // multi-finger gestures zoom and move the video surface
        if (gestureMode === GestureMode.multiFinger && findViewById<PlayerView>(R.id.player_view).videoSurfaceView != null) return multiTouchListener?.onTouch(findViewById<PlayerView>(R.id.player_view).videoSurfaceView, event)
                ?: false

        // Example: a pinch last seen at t=1000 ms means a single-finger event at 1200 ms returns
        // false, while one at 1400 ms reaches the detector. A value of -1, meaning no pinch yet,
        // falls through to the detector.
        if (pointerUptime != -1L && System.currentTimeMillis() - pointerUptime > 300) {
            return detector!!.onTouchEvent(event)
        } else if (pointerUptime >= 0) {
            return false
        } else return detector!!.onTouchEvent(event)
    }

    /**
     * dir 1 is the left half (brightness) and any other value the right half (volume). The
     * fraction is doubled, so dragging half the screen height covers the full range.
     */
    private fun onVerticalScroll(percent: Float, dir: Int) {
        if (dir == 1) {
            changeBrightness(percent * 2)
        } else {
            changeVolume(percent * 2)
        }
    }

    /**
     * Shows only the brightness readout and sets the window brightness to the value at the start
     * of the drag plus percent, clamped to 0.01 to 1.0. The seek bar and text show the result as 1
     * to 100.
     */
    private fun changeBrightness(percent: Float) {
        (findViewById<View>(R.id.seekbar_volume) as SeekBar).visibility = View.GONE
        findViewById<View>(R.id.tv_volume).visibility = View.GONE
        (findViewById<View>(R.id.seekbar_brightness) as SeekBar).visibility = View.VISIBLE
        findViewById<View>(R.id.tv_brightness).visibility = View.VISIBLE
        (findViewById<View>(R.id.seekbar_brightness) as SeekBar).max = 100
        var cBrightnessValue = mCurBrightness
        // The first call of a drag reads the window's brightness. A value at or below 0.01,
        // including the negative no-override default, becomes 0.01, so the first drag then starts
        // from near-dark.
        if (cBrightnessValue == -1f) {
            cBrightnessValue = window.attributes.screenBrightness
            if (cBrightnessValue <= 0.01f) cBrightnessValue = 0.01f
            mCurBrightness = cBrightnessValue
        }
        // Example: starting at 0.3, a doubled drag fraction of 0.5 gives 0.8; a value of 1.2 would
        // be clamped to 1.0.
        cBrightnessValue += percent
        val layout = window.attributes
        layout.screenBrightness = cBrightnessValue
        if (cBrightnessValue >= 1.0f) layout.screenBrightness = 1.0f else if (cBrightnessValue <= 0.01f) layout.screenBrightness = 0.01f
        window.attributes = layout
        val brightnessProgress = (window.attributes.screenBrightness * 100).toInt()
        (findViewById<View>(R.id.seekbar_brightness) as SeekBar).progress = brightnessProgress
        (findViewById<View>(R.id.tv_brightness) as TextView).text = brightnessProgress.toString()
    }

    /**
     * Shows only the volume readout and sets the music stream to the volume at the start of the
     * drag plus percent of the maximum, clamped to 0 and the maximum. Flags 0 keep the system
     * volume panel hidden.
     */
    private fun changeVolume(percent: Float) {
        var volumeValue = 0
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        mMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        findViewById<View>(R.id.tv_brightness).visibility = View.GONE
        (findViewById<View>(R.id.seekbar_brightness) as SeekBar).visibility = View.GONE
        (findViewById<View>(R.id.seekbar_volume) as SeekBar).visibility = View.VISIBLE
        findViewById<View>(R.id.tv_volume).visibility = View.VISIBLE
        (findViewById<View>(R.id.seekbar_volume) as SeekBar).max = mMaxVolume
        // The first call of a drag reads the stream volume; later calls reuse it so the offset is
        // always measured from the drag's start.
        if (mCurVolume == -1) {
            volumeValue = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            if (volumeValue < 0.01f) volumeValue = 0
            mCurVolume = volumeValue
        }
        // Example: with a maximum of 15, a start of 5 and a percent of 0.5, the result is 5 + 7 =
        // 12, because the product is truncated toward zero.
        volumeValue = mCurVolume + (mMaxVolume * percent).toInt()
        if (volumeValue > mMaxVolume) volumeValue = mMaxVolume
        if (volumeValue < 0.01f) volumeValue = 0
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeValue, 0)
        (findViewById<View>(R.id.seekbar_volume) as SeekBar).progress = volumeValue
        (findViewById<View>(R.id.tv_volume) as TextView).text = volumeValue.toString()
    }

    /**
     * Entering PiP runs the lock path so the controller cannot appear in the small window, then
     * hides the unlock button as well. Leaving PiP after the activity was stopped, as when the PiP
     * window is closed, finishes it; otherwise the unlock path restores the controls.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        if (isInPictureInPictureMode) {
            onClick(findViewById<View>(R.id.btn_lock))
            findViewById<View>(R.id.btn_unlock).visibility = View.GONE
        } else {
            if (stopCalled) {
                finish()
            } else {
                onClick(findViewById<ImageView>(R.id.btn_unlock))
            }
        }
    }
}
