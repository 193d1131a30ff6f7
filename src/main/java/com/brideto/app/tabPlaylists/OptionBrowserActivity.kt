/*
 * Lists media files pulled from the database for one built-in filter, chosen by the option_type
 * and type extras of the launching intent. onCreate reads the extras, creates the VideosAdapter
 * and hands it to SelectConnector together with the select-mode layout. It then attaches the
 * adapter to the recycler view and only after that calls refreshFiles. refreshFiles asks getQuery
 * for a LiveData matching the option type and pushes every list it emits into the adapter, so
 * database changes show up without reopening the screen.
 */
package com.brideto.app.tabPlaylists

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.brideto.app.R
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.MediaBaseActivity
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.multiSelect.SelectConnector
import com.brideto.app.tabVideo.adapters.VideosAdapter

class OptionBrowserActivity : MediaBaseActivity() {
    var videosAdapter: VideosAdapter? = null
    var optionType = -1
    private var genericType: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_folder_browser)
        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        title = intent.getStringExtra("title")
        // Falls back to an empty string, which keeps the non-null assertion in refreshFiles from
        // failing when the extra is absent.
        genericType = intent.getStringExtra("type") ?: ""
        // Defaults to -1 when the extra is absent; a value matching none of the CONTRACT options
        // ends up in the else branch of getQuery.
        optionType = intent.getIntExtra("option_type", -1)

        videosAdapter = VideosAdapter(this)
        SelectConnector(
            this@OptionBrowserActivity, videosAdapter!!,
            findViewById(R.id.layout_select_mode)
        )
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view_folder_browser)
        recyclerView.adapter = videosAdapter
        refreshFiles()

    }

    private fun refreshFiles() {
        val query = getQuery(this, optionType, genericType!!)
        try {
            // Bound to the activity lifecycle, so lists are delivered only while the activity is
            // started and the observer is dropped when it is destroyed.
            query.observe(
                this,
                object : Observer<List<ModelGenericFile>> {
                    override fun onChanged(videosFiles: List<ModelGenericFile>) {
                        val files = videosFiles as ArrayList<ModelGenericFile>
                        videosAdapter?.changeList(files)
                    }
                })
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun getQuery(
        context: Context,
        optionType: Int,
        genericType: String,
    ): LiveData<List<ModelGenericFile>> {
        VionUtils.log("optiontype $optionType genericType $genericType")
        return when (optionType) {
            CONTRACT.OPTION_ALL -> VionDatabase.getInstance(context).DAO
                .getAll(genericType)
            CONTRACT.OPTION_FAVOURITE -> VionDatabase.getInstance(context).DAO
                .getFavourite(genericType)
            CONTRACT.OPTION_RECENTLY_ADDED -> VionDatabase.getInstance(context).DAO
                .getRecentlyAdded(genericType)
            CONTRACT.OPTION_MOST_PLAYED -> VionDatabase.getInstance(context).DAO
                .getMostPlayed(genericType)
            CONTRACT.OPTION_NOT_PLAYED -> VionDatabase.getInstance(context).DAO.getNotPlayed(genericType)
            else -> {
                // A MutableLiveData created with no value never notifies observers, so the adapter
                // keeps whatever list it started with.
                MutableLiveData()
            }
        }

    }
}
