/*
 * A dialog fragment that searches for subtitles online and downloads the one the user picks.
 * onCreateView sizes the dialog from the screen width, pre-fills the query from the file name and
 * hands the search button to SearchClickListener, which later fills recyclerView with results. The
 * dialog is also the adapter's click receiver, so a tapped result comes back through onClicked,
 * which writes the file into a Subtitles folder off the main thread and closes the dialog.
 */
package com.brideto.app.tabVideo.dialogs

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.quararia.opensubtitlesandroid.models.OpenSubtitleItem
import com.quararia.opensubtitlesandroid.services.OpenSubtitlesService
import com.brideto.app.R
import com.brideto.app.core.VionUtils
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.tabVideo.adapters.SubtitlesAdapter
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class OnlineSubtitlesDialog(
        var modelGenericFile: ModelGenericFile?=null
) : DialogFragment(), SubtitlesAdapter.ClickListener{
    /**
     * Set in onCreateView and read by SearchClickListener to show results, so it is null until the
     * view exists.
     */
    var recyclerView: RecyclerView? = null
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_subtitles, container, false)
        // Any failure here, such as the context not being an Activity or the root having no layout
        // params, is swallowed and the layout's own size is kept.
        try {
            val dm = DisplayMetrics()
            (context as Activity).windowManager.defaultDisplay.getMetrics(dm)
            val params = view.layoutParams
            // For a 1080-pixel-wide screen this gives 1080 * 6 / 7 = 925 wide and 1080 high, since
            // integer division drops the fraction.
            params.width = dm.widthPixels * 6 / 7
            params.height = dm.widthPixels
            view.layoutParams = params
        } catch (t: Throwable) {
        }
        val editText = view.findViewById<EditText>(R.id.edit_query)
        modelGenericFile?.name?.let {
            // Only the part after the last dot is dropped, so "clip.final.mp4" becomes
            // "clip.final"; a name without a dot stays whole.
            val string = it.substringBeforeLast(".")
            editText.setText(string)
        }
        val button = view.findViewById<Button>(R.id.btn_search)
        recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        // The listener reads the query from this EditText each time the button is clicked.
        button.setOnClickListener(SearchClickListener(this, editText))
        return view
    }
    override fun onClicked(openSubtitleItem: OpenSubtitleItem?) {
        VionUtils.showToast(context,"Downloading subtitles into \"Phone Storage/Subtitles\"\nPlease check in 8-15 seconds...")
        // Read before the dismiss below, so the download runs once the dialog has been detached.
        val ctx=context
        // This scope is not tied to the fragment's lifecycle, so the download continues after
        // dismiss below.
        CoroutineScope(Dispatchers.IO).launch {
            var filepath=ctx?.getExternalFilesDir(null)?.absolutePath
            // Cut the app-specific path at "Android" to get the storage root
            val ind=filepath?.indexOf("Android")
            // For example, "/storage/emulated/0/Android/data/pkg/files" becomes
            // "/storage/emulated/0/".
            filepath= if(filepath!=null&& ind!=null)
                filepath.substring(0,ind) else null
            val subtitlesFolder=File(filepath,"Subtitles")
            subtitlesFolder.mkdirs()
            val subFile=File(subtitlesFolder,openSubtitleItem?.subFileName)
            // A name that resolves outside the folder, such as "../x.srt", ends the download here;
            // appending the separator stops a sibling like "Subtitles2" from passing the prefix
            // check.
            if (!subFile.canonicalPath.startsWith(subtitlesFolder.canonicalPath + File.separator)) {
                return@launch
            }
            try {
                // The empty target is created first; if that fails the error is ignored and the
                // download is still tried.
                subFile.createNewFile()
            }
            catch (e: Exception){

            }
            if(openSubtitleItem!=null&&ctx!=null){
                OpenSubtitlesService().downloadSubtitle(ctx,openSubtitleItem,Uri.fromFile(subFile))
            }

        }
        dismiss()
    }
}
