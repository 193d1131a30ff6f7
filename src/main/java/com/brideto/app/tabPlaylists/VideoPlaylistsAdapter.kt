/*
 * Lists playlists of one media type, given by genericType, in a RecyclerView. Each row shows the
 * name at once and fills in its item count later from the database callback. A tap opens
 * VideoPlaylistActivity for that playlist, and the more button passes the playlist to
 * VionUtils.deleteVideoPlaylist. changeList replaces the data and redraws all rows.
 */
package com.brideto.app.tabPlaylists

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelPlaylist
import com.brideto.app.interfaces.CountSuccessListener
import com.brideto.app.tabVideo.VideoPlaylistActivity
import com.brideto.app.tabVideo.viewholders.VHVideoPlaylist
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class VideoPlaylistsAdapter(var context: Context, var genericType: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replaced as a whole by changeList, not edited in place.
     */
    var list: ArrayList<ModelPlaylist> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Every row uses VHVideoPlaylist, so viewType is ignored.
        return VHVideoPlaylist.getInstance(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = list[position]
        if (holder is VHVideoPlaylist) {
            holder.tvName.text = item.name

            // Count is loaded off the main thread, the label is set back on the main thread, only
            // while the holder still shows this playlist
            holder.tvCount.tag = item.id
            CoroutineScope(Dispatchers.IO).launch {
                VionDatabase.getInstance(context).getDAO().getCountInPlaylist(item.id, genericType, object : CountSuccessListener{
                    override fun onSuccess(count: Int) {
                        CoroutineScope(Dispatchers.Main).launch {
                            // With count 3 and genericType "video" the label reads "3 videos";
                            // genericType is simply suffixed with "s".
                            if (holder.tvCount.tag == item.id) holder.tvCount.text = "$count ${genericType}s"
                        }
                    }
                })
            }

            holder.rootView.setOnClickListener {
                val intent = Intent(context,VideoPlaylistActivity::class.java)
                // The type travels with the id so the opened screen reads the same kind of entries
                // as this list.
                intent.putExtra("pId",item.id)
                intent.putExtra("type",genericType)
                intent.putExtra(CONTRACT.EXTRA_PLAYLIST_NAME,item.name)
                context.startActivity(intent)
            }
            holder.btnMore.setOnClickListener {
                // context must be an Activity here, or the cast throws when the button is pressed.
                VionUtils.deleteVideoPlaylist(context as Activity,item)
            }
        }
    }

    override fun getItemCount(): Int = list.size

    fun changeList(list: ArrayList<ModelPlaylist>) {
        this.list = list
        // Every visible row is bound again, so each one starts a new count query.
        notifyDataSetChanged()
    }
}
