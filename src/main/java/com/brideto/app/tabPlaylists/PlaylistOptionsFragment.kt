/*
 * Shows the built-in playlist options for one generic file type, the user's saved playlists, a
 * create-playlist button and a banner ad. newInstance stores the type in the arguments, and
 * onCreate reads it back. onViewCreated then uses it to label the five option rows and to build
 * the intents that open OptionBrowserActivity with title, type and option_type extras. Saved
 * playlists come from a DAO LiveData observed with the view lifecycle and are pushed into
 * VideoPlaylistsAdapter on each emission.
 */
package com.brideto.app.tabPlaylists

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.Configs
import com.brideto.app.R
import com.brideto.app.ads.AdsUtils
import com.brideto.app.core.BaseFragment
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelPlaylist
import com.brideto.app.core.models.PlayListOption
import com.brideto.app.interfaces.OptionChosenCallback

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class PlaylistOptionsFragment : BaseFragment() {

    /**
     * Filled from ARG_PARAM1 in onCreate, which runs before onViewCreated, so the view setup
     * already sees it; null when no arguments were given.
     */
    private var genericFileType: String? = null
    private var param2: String? = null
    var playlistsAdapter: VideoPlaylistsAdapter? = null
    lateinit var rvBuiltinOptions: RecyclerView
    lateinit var btnCreatePlaylist: View
    lateinit var rvPlaylistsMusic: RecyclerView
    override fun getLayout(): Int {
        return R.layout.fragment_music_options
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rvBuiltinOptions = view.findViewById(R.id.rv_builtin_options)
        btnCreatePlaylist = view.findViewById(R.id.btn_create_playlist)
        rvPlaylistsMusic = view.findViewById(R.id.rv_playlists_music)
        // Stays null if the fragment has no context at this point; the playlists observer below
        // can still create an adapter later.
        playlistsAdapter = context?.let {
            VideoPlaylistsAdapter(
                it,
                genericFileType ?: ""
            )
        }
        rvPlaylistsMusic.adapter = playlistsAdapter
        val list = ArrayList<PlayListOption>()
        // Only the exact value "video" gives "videos"; any other value, null included, labels the
        // rows with "songs", e.g. "All songs".
        val type = if (genericFileType == "video") "videos" else "songs"
        list.add(PlayListOption("All $type", R.drawable.ic_all_songs))
        list.add(PlayListOption("Favourites $type", R.drawable.ic_favorite))
        list.add(PlayListOption("Recently added $type", R.drawable.ic_recently_added))
        list.add(PlayListOption("Most played $type", R.drawable.ic_most_played))
        list.add(PlayListOption("Not played $type", R.drawable.ic_not_played))
        // The rows above are added in the same order as the position mapping in OptionsAdapter, so
        // row 0 opens OPTION_ALL, row 4 opens OPTION_NOT_PLAYED, and so on.
        val options = OptionsAdapter(requireContext(), object : OptionChosenCallback {
            override fun onAllClick() {
                context?.startActivity(getIntent(CONTRACT.OPTION_ALL, "All"))
            }

            override fun onFavouriteClick() {
                context?.startActivity(getIntent(CONTRACT.OPTION_FAVOURITE, "Favourite"))
            }

            override fun onRecentlyAddedClick() {
                context?.startActivity(getIntent(CONTRACT.OPTION_RECENTLY_ADDED, "Recently added"))
            }

            override fun onMostPlayedClick() {
                context?.startActivity(getIntent(CONTRACT.OPTION_MOST_PLAYED, "Most played"))
            }

            override fun onNeverPlayedClick() {
                context?.startActivity(getIntent(CONTRACT.OPTION_NOT_PLAYED, "Not played"))
            }

        })
        options.changeList(list)
        rvBuiltinOptions.adapter = options

        btnCreatePlaylist.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                VionUtils.showCreateVideoPlaylistDialog(context)
            }

        })
        try {
            // Observing with viewLifecycleOwner detaches the observer when the view is destroyed,
            // so a recreated view does not add a second observer to the playlists LiveData.
            context?.let { context ->
                VionDatabase.getInstance(context).DAO.getPlaylists()?.observe(viewLifecycleOwner,
                    object : Observer<List<ModelPlaylist>> {
                        override fun onChanged(list: List<ModelPlaylist>) {
                            if (playlistsAdapter == null && this@PlaylistOptionsFragment.context != null) {
                                playlistsAdapter =
                                    VideoPlaylistsAdapter(
                                        requireContext(),
                                        genericFileType ?: ""
                                    )
                            }
                            // Each emission replaces the adapter's whole list with the current
                            // playlists from the database.
                            playlistsAdapter?.changeList(list as ArrayList<ModelPlaylist>)
                        }

                    })
            }
        } catch (e: Exception) {

        }
        // Loads the banner into the layout's container only while the fragment has a context.
        context?.let { context ->
            val container: LinearLayout = view.findViewById(R.id.container)
            AdsUtils.loadAppLovinBanner(
                context,
                container,
                Configs.bannerPlaylists
            )
        }
    }

    fun getIntent(optionType: Int, titlePrefix: String): Intent {
        val intent = Intent(context, OptionBrowserActivity::class.java);
        // Builds the title by appending the type and a trailing "s"; for example, the prefix "Most
        // played" with the type "video" gives "Most played videos".
        intent.putExtra("title", "$titlePrefix $genericFileType" + "s");
        // Passed as is; OptionBrowserActivity turns a missing value into an empty string.
        intent.putExtra("type", genericFileType);
        intent.putExtra("option_type", optionType);
        return intent;
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            genericFileType = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param genericFileType Type of the files the options refer to.
         * @param param2 Parameter 2.
         * @return A new instance of PlaylistOptionsFragment.
         */
        @JvmStatic
        fun newInstance(genericFileType: String, param2: String) =
            PlaylistOptionsFragment().apply {
                // Fragment arguments are kept when the system recreates the fragment, so onCreate
                // can read these keys back each time.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, genericFileType)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
