/*
 * Handles the search button. It checks that a query was entered and that the device is online,
 * then runs the OpenSubtitles search on an IO coroutine. It switches to the main thread to show
 * the results. No results closes the dialog with a toast; otherwise a new adapter is attached to
 * the dialog's recyclerView, and the dialog becomes the receiver for item taps.
 */
package com.brideto.app.tabVideo.dialogs

import android.text.TextUtils
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import com.quararia.opensubtitlesandroid.OpenSubtitlesUrlBuilder
import com.quararia.opensubtitlesandroid.services.OpenSubtitlesService
import com.brideto.app.R
import com.brideto.app.core.VionUtils
import com.brideto.app.tabVideo.adapters.SubtitlesAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SearchClickListener(private val dialog:OnlineSubtitlesDialog,private val editQuery: EditText) : View.OnClickListener {

    override fun onClick(view: View) {
        // A blank query skips the search and asks for a movie name instead.
        if (!TextUtils.isEmpty(editQuery.text.toString())) {
            if (!VionUtils.hasInternet(dialog.context)) { VionUtils.showToast(dialog.context,"No internet available"); return}
            VionUtils.showToast(dialog.context,"Fetching data...")
            CoroutineScope(Dispatchers.IO).launch {
                val results=OpenSubtitlesService().search(
                        "TemporaryUserAgent",
                        OpenSubtitlesUrlBuilder()
                                .query(editQuery.text.toString().replace("_"," ").replace(".", " "))
                                .build()
                )

                // The result handling touches views, so it runs on the main thread.
                withContext(Dispatchers.Main) {
                    // A null or empty result closes the dialog instead of showing an empty list.
                    if(results==null||results.isEmpty()){
                        dialog.dismiss()
                        VionUtils.showToast(dialog.context,R.string.no_sub_found)
                        return@withContext
                    }
                    val adapter=SubtitlesAdapter()
                    adapter.setList(results.asList())
                    dialog.recyclerView?.adapter=adapter
                    dialog.recyclerView?.layoutManager = LinearLayoutManager(dialog.context)
                    // Taps on a result are routed to the dialog's onClicked, which starts the
                    // download.
                    adapter.setClickListener(dialog)
                }
            }
        } else VionUtils.showToast(dialog.context,"Enter a movie name") }
    }
