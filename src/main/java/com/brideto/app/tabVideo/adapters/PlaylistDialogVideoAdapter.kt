/*
 * Shows playlists as dialog rows in one of two modes, chosen by whether a checker is set. With a
 * checker, each row's checkbox takes its state from the checker and reports user toggles back to
 * it. Without one, the checkbox is hidden, and tapping a row passes that playlist's id to the
 * listener and closes the dialog. The list stays null until setList is called, and the row count
 * is 0 until then.
 */
package com.brideto.app.tabVideo.adapters

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.core.VHPlaylistDialog
import com.brideto.app.core.VionUtils
import com.brideto.app.core.models.ModelPlaylist
import com.brideto.app.interfaces.ShouldCheckListener
import com.brideto.app.tabVideo.dialogs.MultiSelectPlaylistListener

class PlaylistDialogVideoAdapter(var checker: ShouldCheckListener?=null,
                                 var dialog: DialogFragment?=null,
                                 var listener: MultiSelectPlaylistListener?=null):
        RecyclerView.Adapter<VHPlaylistDialog>(){
    /**
     * Null until setList receives a list.
     */
    private var list: ArrayList<ModelPlaylist>? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VHPlaylistDialog {
        return VHPlaylistDialog.getInstance(parent)
    }
    override fun onBindViewHolder(holder: VHPlaylistDialog, position: Int) {
        val item = list?.get(position)
        holder.tvName.text = item?.name
        if (checker != null){
            // The recycled row's listener still names the playlist it showed before.
            holder.checkBox.setOnCheckedChangeListener(null)
            // The state is set while no listener is attached, so this change made by the code is
            // not reported to the checker as a user toggle.
            holder.checkBox.isChecked = checker?.shouldCheck(item!!.id)!!
            holder.checkBox.setOnCheckedChangeListener { _, isChecked ->
                checker?.checkChanged(isChecked, item.id)
            }
        } else {
            // In this mode the whole row acts as the button, so the checkbox is hidden.
            holder.checkBox.visibility = View.GONE
            holder.rootView.setOnClickListener {
                listener?.addToPlaylist(item!!.id)
                dialog?.dismiss()
            }
        }
    }
    override fun getItemCount(): Int {
        var count = 0
        // With a null list the !! throws, the catch swallows it, and the count stays 0.
        try {
            count = list?.size!!
        }catch (e: Exception){}

        return count
    }
    fun setList(list: ArrayList<ModelPlaylist>?){
        VionUtils.log("dialog list received is null? ${list == null}")
        this.list = list
        // Every row is redrawn, because the old and new lists are not compared.
        notifyDataSetChanged()
    }
}
