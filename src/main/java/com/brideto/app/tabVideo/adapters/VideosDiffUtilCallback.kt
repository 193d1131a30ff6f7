/*
 * Tells DiffUtil how an old video list differs from a new one and treats a null list as empty.
 * Rows match when their ids are equal. A matched row counts as unchanged only when its playing
 * state, name, path and folder name all agree. Any exception, such as from a null list or a bad
 * index, returns false, so that row counts as different.
 */
package com.brideto.app.tabVideo.adapters

import androidx.recyclerview.widget.DiffUtil
import com.brideto.app.core.VionUtils
import com.brideto.app.core.models.ModelGenericFile

class VideosDiffUtilCallback(private val mOldList: List<ModelGenericFile>?,
                             private val mNewList: List<ModelGenericFile>?) : DiffUtil.Callback() {

    override fun getOldListSize(): Int {
       return if(mOldList != null) mOldList.size else 0
    }

    override fun getNewListSize(): Int {
        return if(mNewList != null) mNewList.size else 0
    }

    /**
     * For example, a video with id 7 at old position 2 and new position 0 counts as moved, not as
     * removed and inserted.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return try {
            mNewList!![newItemPosition].id == mOldList!![oldItemPosition].id
        }catch (e: Throwable){
            false
        }
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
       return try {
           val oldItem = mOldList!![oldItemPosition]
           val newItem = mNewList!![newItemPosition]
           // A change to isPlaying alone makes the row rebind, for example when playback moves to
           // another video.
           val same = oldItem.isPlaying == newItem.isPlaying
                   && oldItem.name == newItem.name
                   && oldItem.path == newItem.path
                   && oldItem.folderName == newItem.folderName
           VionUtils.log("areContentsTheSame item oldName=${oldItem.name}   newName=${newItem.name} " +
                   "        same=$same")
           same
       }catch (e: Throwable){
           false
       }
    }

    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        // The default returns null, so a changed row is rebound in full rather than partly
        // updated.
        return super.getChangePayload(oldItemPosition, newItemPosition)

    }

}
