/*
 * Shows a now-playing music screen that mirrors the state of CustomMusicService and forwards user
 * controls to it. onStart starts the service, onResume binds it, and the connection callback
 * stores the binder's service and calls onConnected. onConnected subscribes to the service's
 * observable fields and wires the control buttons, and onStop unbinds. Previous, toggle, next and
 * queue are sent as broadcast intents, while seeking writes straight to the service's media
 * player. The repeat mode is kept through VionUtils, and favourites are toggled in VionDatabase.
 */
package com.brideto.app.tabMusic

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.brideto.app.Configs
import com.brideto.app.R
import com.brideto.app.ads.AdsUtils
import com.brideto.app.core.BaseFragment
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.SleepTimerDialog
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.core.services.CustomMusicService
import com.brideto.app.tabVideo.dialogs.PlaylistsDialogVideo
import com.brideto.app.tabVideo.dialogs.PropertiesDialogVideo

import jp.wasabeef.glide.transformations.BlurTransformation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Bundle keys written by newInstance and read back in onCreate.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class MusicNowPlayingFragment : BaseFragment() {

    private var param1: String? = null
    private var param2: String? = null
    /**
     * Set by getRefs in onViewCreated. onConnected reads these views, so binding, which starts in
     * onResume, has to happen after getRefs has run.
     */
    lateinit var seekBar: SeekBar
    /**
     * Null until the connection delivers the service and again after a disconnect. Every use goes
     * through ?., so seeking and the popup actions do nothing while unbound.
     */
    var musicService: CustomMusicService? = null
    lateinit var tvName: TextView
    lateinit var tvElapsed: TextView
    lateinit var tvTotal: TextView
    lateinit var btnBack: ImageView
    lateinit var btnToggle: ImageView
    lateinit var btnPrevious: ImageView
    lateinit var btnNext: ImageView
    lateinit var btnFavourite: ImageView
    lateinit var btnSleepTimer: ImageView
    lateinit var btnInfo: ImageView
    lateinit var btnList: ImageView
    lateinit var btnShuffle: ImageView
    lateinit var btnEqualizer: ImageView
    lateinit var btnMore: ImageView
    var ivLogo: ImageView? = null
    var ivBackground: ImageView? = null


    /**
     * -1 means no song has been emitted yet, and null means the emitted song or its id was null.
     * The favourite handler ignores both.
     */
    var currentId: Int? = -1


    /**
     * The same object is passed to bindService and unbindService, so the unbind matches the
     * registered binding.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // Casting to CustomMusicService.MyBinder throws ClassCastException if the service
            // returns any other binder.
            musicService = (service as CustomMusicService.MyBinder).getService()
            onConnected()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Only the reference is cleared here, so the handlers that go through musicService
            // stop acting until the next connection.
            musicService = null

        }

    }

    private fun onConnected() {
        VionUtils.log("SERVICE CONNNECTED")
        // Observers use viewLifecycleOwner, so Android removes them when the view is destroyed
        // rather than when the fragment is destroyed. A rebind after onStop calls this again, so
        // the observers of the earlier connection are removed first.
        musicService?.run { listOf(isPlaying, currentSong, playerPosition, playerState).forEach { it?.removeObservers(viewLifecycleOwner) } }
        // On true, the icon shows pause and a new endless rotation about the logo's centre starts,
        // one turn per 15000 ms, replacing any earlier one. On false or null, the icon shows play
        // and the rotation stops.
        musicService?.isPlaying?.observe(viewLifecycleOwner) {
            if (it == true) {
                btnToggle.setImageResource(R.drawable.ic_pause)
                val rotate = RotateAnimation(
                    0.0f,
                    360.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
                )
                rotate.repeatCount = Animation.INFINITE
                rotate.duration = 15000L
                ivLogo?.startAnimation(rotate)

            } else {
                btnToggle.setImageResource(R.drawable.ic_play)
                ivLogo?.clearAnimation()


            }


        }
        // A null song clears the name, leaves the seek bar max unchanged and sets currentId to
        // null. Duration is in milliseconds, so a 215000 ms track sets max to 215000 and progress
        // matches playerPosition.
        musicService?.currentSong?.observe(viewLifecycleOwner) {

            currentId = it?.id
            tvName.text = it?.name
            tvTotal.text = it?.duration?.let { it1 -> VionUtils.formatMillis(it1) }
            it?.duration?.let { it1 -> seekBar.max = it1.toInt() }
            ivLogo?.let { it1 ->
                Glide.with(this)
                    .load(it?.albumArt)
                    .placeholder(R.drawable.car)
                    .into(it1)
            }


            //blur
            ivBackground?.let { it1 ->
                Glide.with(this).load(it?.albumArt).thumbnail(
                    Glide.with(this)
                        .load(R.drawable.concert)
                        .apply(RequestOptions.bitmapTransform(BlurTransformation(40, 3)))
                ).apply(RequestOptions.bitmapTransform(BlurTransformation(40, 3)))
                    .into(it1)
            }

            // Captures this emission's song, so the info dialog shows the song that was current
            // when the listener was last replaced.
            val file = it
            btnInfo.setOnClickListener {
                val dialog = PropertiesDialogVideo(requireActivity(), activity?.windowManager)
                dialog.setItem(file)
                dialog.show()

            }


            // The favourite icon changes only when the service emits currentSong again. The toggle
            // handler below never sets the icon itself.
            if (it?.isFavourite == true) {
                btnFavourite.setImageResource(R.drawable.ic_favorite)
            }else{
                btnFavourite.setImageResource(R.drawable.ic_not_favourite)
            }

        }

        // Position is applied both to progress and to the elapsed label, in the same milliseconds
        // unit as max.
        musicService?.playerPosition?.observe(viewLifecycleOwner) {

            // A progress set from code reaches onProgressChanged with fromUser false, so it does
            // not seek back into the player.
            seekBar.progress = it.toInt()
            tvElapsed.text = VionUtils.formatMillis(it)


        }



        // This observer only logs. Any exception is swallowed so that the listener setup below
        // still runs.
        try {
            musicService?.playerState?.observe(viewLifecycleOwner) {
                VionUtils.log("state changed= $it")
            }
        } catch (_: Exception) {

        }



        btnShuffle.setOnClickListener {

            try {

                // Any stored value outside 1..4 falls to the else branch and becomes 4.
                var repeat = VionUtils.getRepeat(requireContext())

                // cycles the repeat mode 1 -> 4 -> 3 -> 2 -> 1
                repeat = when (repeat) {
                    1 -> 4
                    2 -> 1
                    3 -> 2
                    4 -> 3
                    else -> 4
                }
                // The new mode is stored before the icon changes, so a failed store leaves the old
                // icon in place.
                VionUtils.storeRepeat(requireContext(), repeat)
                setProperIcon(repeat)
            } catch (_: Exception) {

            }
        }

        // The queue is requested by broadcast, so this works even while the service is unbound.
        btnList.setOnClickListener {
            context?.sendBroadcast(Intent(CONTRACT.ACTION_SHOW_MUSIC_QUEUE))
        }


        // The transport buttons send an Intent with only an action set. Whichever receiver handles
        // CONTRACT actions does the actual playback change.
        btnPrevious.setOnClickListener {
            val intent = Intent()
            intent.action = CONTRACT.ACTION_PREVIOUS_MUSIC
            activity?.sendBroadcast(intent)
        }

        btnToggle.setOnClickListener {
            val intent = Intent()
            intent.action = CONTRACT.ACTION_TOGGLE_MUSIC
            activity?.sendBroadcast(intent)

        }

        btnNext.setOnClickListener {
            val intent = Intent()
            intent.action = CONTRACT.ACTION_NEXT_MUSIC
            activity?.sendBroadcast(intent)
        }


        // The null check stops requireActivity from throwing if the fragment is detached when the
        // click arrives.
        btnEqualizer.setOnClickListener {
            if (activity == null) {
                return@setOnClickListener
            }
            VionUtils.openEqualizer(requireActivity() as AppCompatActivity, 0)


        }
        // Runs on the IO dispatcher for the database write. For example, a tap before any song has
        // loaded sees currentId -1 and returns without touching the database.
        btnFavourite.setOnClickListener {
            CoroutineScope(Dispatchers.IO).launch {
                if (context == null) {
                    return@launch
                }
                if(currentId == null){
                    return@launch
                }
                if(currentId == -1){
                    return@launch

                }
                VionUtils.log("context is not null, current id is $currentId")

                // The guards above have ruled out null, so the !! cannot fail here.
                VionDatabase.getInstance(requireContext()).getDAO().toggleFavourite(currentId!!)
            }
        }


        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Only drags by the user seek. The progress value is passed as milliseconds
                    // because max was set from the duration.
                    musicService?.mediaPlayer?.setTime(progress.toLong())
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }

        })


    }

    /**
     * 1 is repeat all, 2 repeat one, 3 shuffle and 4 off. Any other value leaves the current icon
     * unchanged.
     */
    fun setProperIcon(repeat: Int) {
        when (repeat) {
            1 -> btnShuffle.setImageResource(R.drawable.ic_repeat_all)
            2 -> btnShuffle.setImageResource(R.drawable.ic_repeat_one)
            3 -> btnShuffle.setImageResource(R.drawable.ic_shuffle)
            4 -> btnShuffle.setImageResource(R.drawable.ic_repeat_off)
        }

    }

    /**
     * Must run before onConnected or any listener setup, since those use the lateinit views.
     */
    fun getRefs(view: View) {

        btnBack = view.findViewById(R.id.btn_back)
        btnMore = view.findViewById(R.id.btn_more)
        btnList = view.findViewById(R.id.btn_list)
        btnFavourite = view.findViewById(R.id.btn_favourite)

        tvElapsed = view.findViewById(R.id.tv_time_elapsed)
        tvTotal = view.findViewById(R.id.tv_time_total)

        tvName = view.findViewById(R.id.tv_name)
        // A TextView has to be selected for a marquee ellipsize to scroll.
        tvName.isSelected = true
        btnInfo = view.findViewById(R.id.btn_info)
        btnShuffle = view.findViewById(R.id.btn_shuffle)

        btnSleepTimer = view.findViewById(R.id.btn_timer)
        btnPrevious = view.findViewById(R.id.btn_previous)
        btnToggle = view.findViewById(R.id.btn_toggle)
        btnNext = view.findViewById(R.id.btn_next)
        btnEqualizer = view.findViewById(R.id.btn_equalizer)
        seekBar = view.findViewById(R.id.seekbar)

        ivLogo = view.findViewById(R.id.iv_logo)
        ivBackground = view.findViewById(R.id.iv_background)

    }


    /**
     * Sets up only the controls that work without the service: repeat icon, sleep timer, popup
     * menu, back and the banner.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getRefs(view)
        try {
            // If reading the repeat mode fails, the icon stays as the layout defines it.
            setProperIcon(VionUtils.getRepeat(requireContext()))
        } catch (_: Exception) {

        }

        btnSleepTimer.setOnClickListener {
            SleepTimerDialog().show(parentFragmentManager, "")

        }

        btnMore.setOnClickListener {
            // Both menu actions read the current song when the item is clicked and do nothing if
            // the service is unbound or no song is loaded.
            val popup = PopupMenu(context, it)
            popup.inflate(R.menu.now_playing_popup)
            popup.show()
            popup.setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.item_add_to_playlist -> {
                        val item = musicService?.currentSong?.value
                        if (item != null) {
                            val dialog = PlaylistsDialogVideo(item.id, item)
                            // Assumes the fragment's context is an AppCompatActivity; any other
                            // context throws ClassCastException.
                            dialog.show((context as AppCompatActivity).supportFragmentManager, "")

                        }


                    }

                    R.id.item_share -> {
                        val item = musicService?.currentSong?.value
                        if (item != null) {
                            VionUtils.shareFiles(context as Activity, arrayListOf<ModelGenericFile>(item))

                        }


                    }
                }

                // Returning true marks every item click as handled.
                true
            }


        }
        btnBack.setOnClickListener {
            activity?.onBackPressed()
        }
        // Loads the banner only while a context is available.
        context?.let { ctx ->
            val container = view.findViewById<LinearLayout>(R.id.container)
            AdsUtils.loadAppLovinBanner(ctx,container,Configs.bannerMusic)
        }
    }


    /**
     * A started service keeps running after this fragment unbinds, so playback can continue while
     * the screen is hidden.
     */
    override fun onStart() {
        super.onStart()
        val i = Intent(activity, CustomMusicService::class.java)
        activity?.startService(i)
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. The connection then calls
     * onConnected again, which re-registers the observers and listeners.
     */
    override fun onResume() {
        super.onResume()
        val i = Intent(activity, CustomMusicService::class.java)
        activity?.bindService(i, connection, Context.BIND_AUTO_CREATE)
    }

    /**
     * unbindService throws IllegalArgumentException for a connection that is not registered; the
     * catch swallows it.
     */
    override fun onStop() {
        super.onStop()
        try {
            activity?.unbindService(connection)

        } catch (_: Exception) {

        }
    }

    /**
     * Copies the newInstance arguments into the two fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    /**
     * Gives BaseFragment the layout that getRefs looks up views in.
     */
    override fun getLayout(): Int {
        return R.layout.fragment_music_now_playing
    }

    /**
     * Builds the fragment with both strings stored under the ARG_PARAM keys for onCreate to read.
     */
    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            MusicNowPlayingFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
