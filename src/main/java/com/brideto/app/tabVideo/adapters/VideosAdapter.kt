/*
 * Shows a list of video and audio files in a RecyclerView, as rows or as a grid, with multi-select
 * and tap-to-play. A tap in select mode toggles the row's mark. Otherwise it writes the whole list
 * as the queue and the tapped file as playing into the database on the IO dispatcher, then starts
 * the video player or the music service on Main. Selection lives in sparseBooleanArray, keyed by
 * adapter position, and is mirrored to the select listener. Selecting enters select mode, and
 * clearing the last mark leaves it. changeList clears every mark before it swaps in a new list,
 * because the old positions no longer apply.
 */
package com.brideto.app.tabVideo.adapters

import android.content.Context
import android.content.Intent
import android.util.SparseBooleanArray
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.util.keyIterator
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.R
import com.brideto.app.core.CONTRACT
import com.brideto.app.ads.AdsUtils
import com.brideto.app.ads.VHAd
import com.brideto.app.core.LaunchUtils
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.interfaces.BaseSelectConnectorVideo
import com.brideto.app.core.interfaces.ClickListener
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.core.services.CustomMusicService
import com.brideto.app.tabVideo.VideoBottomSheetFragment
import com.brideto.app.tabVideo.VlcPlayerActivity
import com.brideto.app.tabVideo.viewholders.VHVideo
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The context must be an AppCompatActivity for the more-button path, which casts it to open the
 * bottom sheet.
 */
class VideosAdapter(var context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var isInSelectMode: Boolean = false
    internal var list: ArrayList<ModelGenericFile> = ArrayList()
    private var selectListener: BaseSelectConnectorVideo? = null

    /**
     * deSelect stores false rather than removing the key, so keys can remain with false values,
     * and each reader checks the value as well as the key.
     */
    var sparseBooleanArray: SparseBooleanArray = SparseBooleanArray()
    /**
     * Stays null until onAttachedToRecyclerView sets it.
     */
    var recyclerView: RecyclerView? = null
    /**
     * Only applied on the next bind; setQuery does not refresh the rows by itself.
     */
    private var query: String? = null


    /**
     * True for any layout manager that is not a GridLayoutManager, including when recyclerView is
     * still null.
     */
    private val isList: Boolean
        get() = recyclerView?.layoutManager !is GridLayoutManager

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        if (viewType == CONTRACT.VIEW_TYPE_AD) {
            return VHAd.getInstance(parent, isList)
        } else {

            val vhVideo = VHVideo.getInstance(
                parent,
                isList
            )

            // One listener per holder; the position it receives indexes into the adapter's current
            // list.
            vhVideo.setOnClickListener(object : ClickListener {

                override fun onMoreClick(position: Int, v: View) {

                    // The bottom sheet is blocked while rows are being selected.
                    if (isInSelectMode) {
                        VionUtils.showToast(context, "In multi-select mode")
                    } else {
                        val applicationActivity = context as AppCompatActivity
                        val fragment =
                            VideoBottomSheetFragment(list[position])
                        fragment.show(applicationActivity.supportFragmentManager, "")
                    }

                }

                override fun onClick(position: Int, v: View) {


                    val currFile = list[position]

                    // If select mode is on but no mark is true, indexOfValue returns -1 and the
                    // tap plays the file instead of selecting it.
                    if (isInSelectMode && sparseBooleanArray.indexOfValue(true) > -1) {
                        if (isSelected(position)) {
                            deSelect(position)
                        } else {
                            select(position)
                        }
                    } else {

                        // The database writes run off the main thread. Any exception is swallowed,
                        // so a failure simply means nothing starts playing.
                        CoroutineScope(Dispatchers.IO).launch {

                            try {
                                val dao = VionDatabase.getInstance(context).DAO
                                dao.addQueue(list)
                                dao.setPlaying(currFile)

                                // Starting an activity or service and sending broadcasts happen
                                // back on Main, after both database writes have finished.
                                withContext(Dispatchers.Main){

                                    // Any type other than "video" is handled as audio.
                                    if (currFile.type == "video") {
                                        context.startActivity(
                                            Intent(
                                                context,
                                                VlcPlayerActivity::class.java
                                            )
                                        )
                                        context.sendBroadcast(Intent(CONTRACT.ACTION_PLAY_VIDEO))
                                    } else {
                                        context.startService(
                                            Intent(
                                                context,
                                                CustomMusicService::class.java
                                            )
                                        )

                                        context.sendBroadcast(Intent(CONTRACT.ACTION_PLAY_MUSIC))
                                        LaunchUtils.launchMusic(context)
                                    }

                                }

                            }catch (_:Exception){}
                        }

                    }

                }

                // A long press always selects, even an already selected row, so it never toggles a
                // mark off.
                override fun onLongClick(position: Int, v: View) {
                    if (!isInSelectMode) {
                        startSelectMode()
                        select(position)
                    } else {
                        select(position)
                    }
                }
            })
            return vhVideo
        }

    }

    /**
     * Scales the view from zero to full size around its centre over 300 ms.
     */
    private fun setScaleAnimation(view: View) {

        val anim = ScaleAnimation(
            0.0f, 1.0f, 0.0f,
            1.0f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        anim.duration = 300
        view.startAnimation(anim)

    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val currFile: ModelGenericFile = list[position]

        // Drop database entries whose file no longer exists on disk
        currFile.path?.let {
            // One IO coroutine is launched per bind, so scrolling repeats the existence check for
            // each row shown.
            CoroutineScope(Dispatchers.IO).launch {
                val file = File(it)

                if (!file.exists()) {
                    val dao = VionDatabase.getInstance(context).DAO
                    dao.delete(currFile)
                }
            }
        }

        if (holder is VHAd) {


            // The banner is loaded into the holder's container again on every bind.
            AdsUtils.loadAppLovinBanner(context,holder.container)

            VionUtils.log("Ad loaded at pos $position")


        } else if (holder is VHVideo) {


            // select and deSelect call notifyItemChanged, so this rebind keeps the marker in step
            // with the array.
            if (isSelected(position)) holder.vSelected.visibility = View.VISIBLE
            else holder.vSelected.visibility = View.GONE

            // Only a playing audio file gets the stroke background; a playing video looks like any
            // other row.
            if (currFile.isPlaying && currFile.type == "audio") holder.rootView.background = ContextCompat.getDrawable(context,R.drawable.stroke)
            else holder.rootView.background = ContextCompat.getDrawable(context,R.drawable.ripple_videos)

            holder.tvName.text = currFile.name
            // Null values set the text to null, so a recycled row does not keep the previous
            // file's date or duration.
            holder.tvDate.text = if (currFile.dateAdded != null) VionUtils.getDate(currFile.dateAdded!!, "dd-MM-yyyy") else null
            holder.tvDuration.text = if (currFile.duration != null) VionUtils.formatMillis(currFile.duration!!) else null
            holder.tvFolder.text = currFile.folderName

            if (currFile.type == "video") holder.ivLogo!!.let {
                VionUtils.loadGlideWithVideoLogo(it, currFile.path)
            }
            else holder.ivLogo!!.let {
                VionUtils.loadGlideWithAudioLogo(it,currFile.path)
            }

            // Runs on every bind, so rows animate each time they scroll into view.
            setScaleAnimation(holder.ivLogo!!)

            // A video reads as height plus size, e.g. height 1080 gives "1080p | " followed by the
            // formatted size, or "1080p" alone without a size. Audio shows only the size.
            if (currFile.type == "video") holder.tvWidthSize.text =
                currFile.height.toString() + "p" + (if (currFile.size != null) " | " + VionUtils.convertToStringRepresentation(
                    currFile.size!!
                ) else "") else holder.tvWidthSize.text =
                if (currFile.size != null) VionUtils.convertToStringRepresentation(currFile.size!!) else null


            // Highlights the current query in both the name and the folder text.
            VionUtils.setHighlightedQuery(holder.tvName, holder.tvFolder, currFile.name, currFile.folderName, query)

        }




    }

    fun startSelectMode() {
        isInSelectMode = true
        selectListener?.startSelectMode()
    }

    /**
     * Clears every mark at once and tells the listener that select mode has ended.
     */
    fun endSelectMode() {
        isInSelectMode = false
        sparseBooleanArray.clear()
        selectListener?.endSelectMode()
    }

    /**
     * The listener is told first; if pos is out of range, list[pos] throws before the mark is
     * stored, the error is ignored, and nothing changes. The call does not check whether pos is
     * already selected.
     */
    fun select(pos: Int) {

        try {
            selectListener?.addItem(list[pos])
            sparseBooleanArray.put(pos, true)
            notifyItemChanged(pos)
            startSelectMode()
        } catch (ex: Throwable) {
        }
    }

    /**
     * When the last true mark is cleared, select mode ends.
     */
    fun deSelect(pos: Int) {

        try {
            selectListener?.removeItem(list[pos])
            sparseBooleanArray.put(pos, false)
            notifyItemChanged(pos)

            if (sparseBooleanArray.indexOfValue(true) < 0) {
                endSelectMode()
            }
        } catch (ex: Throwable) {
        }
    }

    /**
     * Every stored key, including those already false, goes through deSelect.
     */
    fun deSelectAll() {
        for (currentKey in sparseBooleanArray.keyIterator()) {
            deSelect(currentKey)
        }
    }

    fun selectAll() {
        for (i in list.indices) {
            select(i)
        }
    }

    /**
     * Selects every position before the first selected one. For example, with marks at 3 and 5 it
     * selects 0, 1 and 2, and the loop returns on reaching 3.
     */
    fun selectAbove() {
        val firstSelectedPosition = firstSelectedPosition
        if (firstSelectedPosition < 0) return
        for (i in list.indices) {
            if (i < firstSelectedPosition) {
                select(i)
            } else if (i >= firstSelectedPosition) {
                return
            }
        }
    }

    /**
     * SparseBooleanArray keeps its keys in ascending order, so the first true key is the smallest
     * selected position, or -1 if there is none.
     */
    private val firstSelectedPosition: Int
        get() {
            for (i in sparseBooleanArray.keyIterator()) {
                if (sparseBooleanArray.get(i)) return i
            }
            return -1
        }

    /**
     * Selects every position after the last selected one. For example, with marks at 3 and 5 in an
     * eight-item list it selects 6 and 7.
     */
    fun selectBelow() {
        val lastSelectedPosition = lastSelectedPosition
        if (lastSelectedPosition < 0) return
        for (i in list.indices) {
            if (i > lastSelectedPosition) {
                select(i)
            }
        }
    }

    /**
     * Walks every key in ascending order and keeps the last true one, giving -1 when nothing is
     * marked.
     */
    private val lastSelectedPosition: Int
        get() {
            var last = -1
            for (i in sparseBooleanArray.keyIterator()) {
                if (sparseBooleanArray.get(i)) last = i

            }
            return last
        }

    /**
     * get returns false for a position that was never stored.
     */
    internal fun isSelected(i: Int): Boolean {
        return sparseBooleanArray.get(i)
    }

    /**
     * Every position reports the content type.
     */
    override fun getItemViewType(position: Int): Int {
        return CONTRACT.VIEW_TYPE_CONTENT
    }

    override fun getItemCount(): Int {
        return list.size
    }


    /**
     * The diff compares the current list with newList; it, the swap and the dispatch run on the
     * main thread.
     */
    fun changeList(newList: ArrayList<ModelGenericFile>) {
        // The diff runs on Main, so two lists that arrive close together are diffed and applied in
        // turn, each against the list the adapter shows.
        CoroutineScope(Dispatchers.Main).launch {
            val diffUtilCallback = VideosDiffUtilCallback(list, newList)
            val diffResult = DiffUtil.calculateDiff(diffUtilCallback)

            // Marks are cleared while the old list is still in place, so the listener's removeItem
            // receives the files those positions referred to.
            deSelectAll()
            list.clear()
            list.addAll(newList)
            diffResult.dispatchUpdatesTo(this@VideosAdapter)
        }
    }

    fun setQuery(query: String?) {
        this.query = query
    }

    fun setSelectListener(selectListener: BaseSelectConnectorVideo) {
        this.selectListener = selectListener
    }

    /**
     * Kept so that isList can read the layout manager when view holders are created.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

}
