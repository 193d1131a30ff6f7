/*
 * Shows a bottom sheet of actions for one media item and runs the chosen one. The item travels in
 * the fragment arguments and is read lazily; onCreateView inflates the layout, onViewCreated sets
 * the title, sends every button to the single onClick and hides buttons that do not apply. onClick
 * dispatches on the view id, hands the item to VionUtils, a dialog, the database queue or
 * QueueUpdater, and then dismisses the sheet. Queue writes run in IO coroutines with their own
 * scope, so they are not bound to the fragment's lifecycle.
 */
package com.brideto.app.tabVideo

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.brideto.app.R
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.QueueUpdater
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.interfaces.InsertedListener
import com.brideto.app.interfaces.RenameTaskListener
import com.brideto.app.tabVideo.dialogs.OnlineSubtitlesDialog
import com.brideto.app.tabVideo.dialogs.PlaylistsDialogVideo
import com.brideto.app.tabVideo.dialogs.PropertiesDialogVideo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class VideoBottomSheetFragment() : BottomSheetDialogFragment(), View.OnClickListener
{
    // The item goes in the arguments, so that a sheet the system re-creates gets it back.
    constructor(genericFileItem : ModelGenericFile) : this() { arguments = Bundle().apply { putSerializable("item", genericFileItem) } }
    // The read waits until first use, after the arguments are in place; a sheet made with the
    // no-argument constructor and given no arguments makes requireArguments throw here.
    internal val genericFileItem by lazy { requireArguments().getSerializable("item") as ModelGenericFile }

    // Null until onViewCreated builds it from the fragment's context.
    var progressDialog: ProgressDialog?=null
    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {

        super.onViewCreated(view, savedInstanceState)

        val title = view.findViewById<TextView>(R.id.bottom_sheet_title)
        title.text = genericFileItem.name

        val propertiesButton = view.findViewById<View>(R.id.button_properties)
        val onlineSubtitlesButton = view.findViewById<View>(R.id.button_online_subtitles)
        val playlistsButton = view.findViewById<View>(R.id.button_playlists)
        val delButton = view.findViewById<View>(R.id.button_delete)
        val renameButton = view.findViewById<View>(R.id.button_rename)
        val shareButton = view.findViewById<View>(R.id.button_share)
        val moveToPrivateButton = view.findViewById<View>(R.id.button_move_to_private)
        // Hidden for every item, though it still gets a listener below.
        moveToPrivateButton.visibility = View.GONE

        val addToQueueButton = view.findViewById<View>(R.id.button_append)
        val addToNextButton = view.findViewById<View>(R.id.button_insert_next)
        val playAsAudio = view.findViewById<View>(R.id.button_play_as_audio)

        propertiesButton.setOnClickListener(this)
        onlineSubtitlesButton.setOnClickListener(this)
        playlistsButton.setOnClickListener(this)
        delButton.setOnClickListener(this)
        renameButton.setOnClickListener(this)
        shareButton.setOnClickListener(this)
        moveToPrivateButton.setOnClickListener(this)

        addToQueueButton.setOnClickListener(this)
        addToNextButton.setOnClickListener(this)
        playAsAudio.setOnClickListener(this)


        progressDialog = ProgressDialog(getContext())

        // Only an exact match on the type "audio" hides play-as-audio and online subtitles; any
        // other type keeps all buttons.
        if(genericFileItem.type=="audio")
        {
            playAsAudio.visibility=View.GONE
            onlineSubtitlesButton.visibility=View.GONE
        }


    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is not attached to the container here; the dialog attaches the returned view
        // itself.
        return inflater.inflate(R.layout.bottom_sheet_frag, container, false)
    }

    override fun onClick(v: View)
    {

        // Each branch falls through to the dismiss at the end, so the sheet closes after any
        // button.
        when (v.id) {
            R.id.button_properties -> {

                try {
                    // A failed cast of the context or an error in the dialog is caught below and
                    // only logged, and the sheet still dismisses.
                    PropertiesDialogVideo(context as Activity, (context as Activity).windowManager).apply {
                        setItem(genericFileItem)
                        show()
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                    VionUtils.log("errrrr in bottom sheet " + e.message)
                }



            }
            R.id.button_online_subtitles -> {

                // Shown through the host activity's fragment manager, not this sheet's, so the
                // dialog is not removed with the sheet when it is dismissed below.
                OnlineSubtitlesDialog(genericFileItem).show((context as AppCompatActivity).supportFragmentManager, "")
            }

            R.id.button_playlists -> {
                PlaylistsDialogVideo(genericFileItem.id, genericFileItem).show(
                    (context as AppCompatActivity).supportFragmentManager,
                    ""
                )

            }
            R.id.button_delete -> {

                // Wrapped in a one-element list because deleteVideos works on lists; share and
                // play-as-audio do the same.
                val list = ArrayList<ModelGenericFile>(1)
                list.add(genericFileItem)

                // The callbacks use the Context they are handed rather than this fragment's,
                // because the fragment may already be dismissed when they fire.
                VionUtils.deleteVideos(activity, list,
                    object : com.brideto.app.interfaces.DeleteTaskListener {
                        // With one file deleted of one, the toast text reads "onDeletionProcess1 /
                        // 1", as no space follows the word.
                        override fun onDeletionProcess(context : Context,deleted: Int, total: Int) {
                            VionUtils.log("onDeletionProcess"+deleted+ " / "+total)
                            VionUtils.showToast(context,"onDeletionProcess"+deleted+ " / "+total)
                        }

                        override fun onDeletionSuccess(context : Context,message: String?) {
                            VionUtils.log(message)
                            VionUtils.showToast(context,message)
                        }

                        override fun onDeletionFailed(context: Context, err: String?) {
                            VionUtils.log(err)
                            VionUtils.showToast(context,err)
                        }


                    })


            }
            R.id.button_share -> {
                val list = ArrayList<ModelGenericFile>(1)
                list.add(genericFileItem)
                VionUtils.shareFiles(activity, list)
            }
            R.id.button_rename -> {

                // Same pattern as delete: each result is shown as a toast through the Context the
                // callback receives.
                VionUtils.rename(
                    activity,
                    genericFileItem,
                    object : RenameTaskListener {
                        override fun onRenameSuccess(
                            context : Context,
                            message: String?
                        ) {
                            VionUtils.showToast(context,message)
                        }

                        override fun onRenameFailed(
                            context: Context,
                            err: String?
                        ) {
                            VionUtils.showToast(context,err)
                        }
                    })


            }

            R.id.button_move_to_private -> {

                // Opens the private folder with the fragment's context; while the button stays
                // hidden this branch is not reached.
                VionUtils.launchPrivateFolder(context)

            }

            R.id.button_append -> {
                // The toast appears before the database write starts, so it shows whether or not
                // the append then succeeds.
                VionUtils.showToast(context,"Appended to current queue")
                // The context is read before the dismiss below, so the append runs even once the
                // fragment has been detached.
                val ctx = context
                // Each click makes a new scope that nothing cancels, so the write finishes even
                // after the sheet is gone.
                CoroutineScope(Dispatchers.IO).launch {
                    ctx?.let { VionDatabase.getInstance(it).DAO.append(genericFileItem)  }
                }

            }

            R.id.button_insert_next -> {
                val ctx = context
                // Unlike append, the toast here waits for the DAO's inserted callback instead of
                // showing at once.
                CoroutineScope(Dispatchers.IO).launch {
                    ctx?.let {
                        VionDatabase.getInstance(it).DAO.playNext(genericFileItem, object : InsertedListener{
                            override fun inserted() {

                                // The context is the one read before the dismiss below, so the toast
                                // shows even once the fragment has been detached.
                                VionUtils.showToast(it,"This media will play next in the current queue")
                            }

                        })
                    }
                }
            }

            R.id.button_play_as_audio ->{

                val list  = ArrayList<ModelGenericFile>(1)
                list.add(genericFileItem)
                context?.let {
                    // The queue write and the playing mark run in no fixed order: the row goes in
                    // already marked, so that the queue write cannot clear the mark.
                    genericFileItem.isPlaying = true
                    // The single item is put in the queue, then marked as playing for
                    // QueueUpdater.
                    QueueUpdater.insertQueue(it,list,null)
                    QueueUpdater.setIsPlaying(it,genericFileItem)

                    // The video service is started first, and the play broadcast is sent after it.
                    val intent : Intent = Intent(it, com.brideto.app.core.services.VideoService::class.java)
                    it.startService(intent)
                    it.sendBroadcast(Intent(CONTRACT.ACTION_PLAY_VIDEO))
                }

            }


        }
        // Runs after every branch, including those whose work goes on in coroutines or callbacks.
        dismiss()
    }

}
