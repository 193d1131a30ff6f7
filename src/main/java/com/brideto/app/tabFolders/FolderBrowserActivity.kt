/*
 * Lists the files of one folder, named by intent extras, in a VideosAdapter. onCreate reads the
 * path, name and type, sets up the list and title, then queries the DAO on an IO coroutine. The
 * observable result is observed on the main thread. Every emitted list replaces the adapter's
 * contents while the activity's lifecycle is active.
 */
package com.brideto.app.tabFolders

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.R
import com.brideto.app.core.MediaBaseActivity
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.multiSelect.SelectConnector
import com.brideto.app.tabVideo.adapters.VideosAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FolderBrowserActivity : MediaBaseActivity() {

    var folderPath: String? = null
    var folderName: String? = null
    var genericType: String? = null
    lateinit var recyclerView : RecyclerView
    var videosAdapter: VideosAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_folder_browser)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // Any of these three extras may be absent. Without Folder_Path no query runs at all.
        folderPath = intent.getStringExtra("Folder_Path")
        folderName = intent.getStringExtra("Folder_Name")
        genericType = intent.getStringExtra("type")

        recyclerView = findViewById(R.id.recycler_view_folder_browser)

        videosAdapter = VideosAdapter(this@FolderBrowserActivity)
        SelectConnector(this@FolderBrowserActivity, videosAdapter!!, findViewById(R.id.layout_select_mode))
        recyclerView.adapter = videosAdapter


        if (folderName != null) {
            title = folderName
        }

        folderPath?.let { path ->
            CoroutineScope(Dispatchers.IO).launch {

                val fileList = VionDatabase.getInstance(this@FolderBrowserActivity).getDAO().getFolderFiles(path, genericType.orEmpty())
                try {
                    // Observing has to happen on the main thread, so only the DAO call stays on
                    // IO. Any exception thrown while registering the observer is caught and
                    // dropped.
                    withContext(Dispatchers.Main) {
                        // Each emission is cast to ArrayList before changeList, so the list the
                        // DAO emits must be an ArrayList at runtime.
                        fileList?.observe(this@FolderBrowserActivity, Observer { modelVideos -> videosAdapter?.changeList(
                            modelVideos as ArrayList<ModelGenericFile>
                        ) })
                    }
                } catch (e: Exception) {}

            }
        }

    }

}
