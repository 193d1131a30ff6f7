/*
 * Drives navigation between the app's top-level screens. The launch helpers start each screen with
 * a plain intent and never finish the caller. setSpaceNavListener fills a SpaceNavigationView with
 * four items, highlights the one matching the calling activity, and routes taps to those helpers.
 * The nav bar's item indices tie these steps together: they come from the order the items are
 * added, the highlight step picks one by activity type, and the click handlers map the same
 * indices back to launches. Errors in the setup and handlers are caught, and most are dropped
 * silently, so a failed launch does nothing visible.
 */
package com.brideto.app.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.luseen.spacenavigation.SpaceItem
import com.luseen.spacenavigation.SpaceNavigationView
import com.luseen.spacenavigation.SpaceOnClickListener
import com.brideto.app.R
import com.brideto.app.searchTab.SearchActivity
import com.brideto.app.settings.SettingsActivity
import com.brideto.app.tabFolders.FoldersActivity
import com.brideto.app.tabMusic.MusicActivity
import com.brideto.app.tabPlaylists.PlaylistsActivity
import com.brideto.app.tabVideo.VideoActivity
import com.brideto.app.tabVideo.VlcPlayerActivity

class LaunchUtils {
    companion object {
        /**
         * Item indices follow the add order below: 0 is Queue (music), 1 Playlists, 2 Folders and
         * 3 Settings. The highlight and click code both depend on this order.
         */
        @JvmStatic
        fun setSpaceNavListener(context: Activity, spaceNavigationView: SpaceNavigationView) {
            try {
                spaceNavigationView.addSpaceItem(SpaceItem("Queue", R.drawable.ic_audiotrack))
                spaceNavigationView.addSpaceItem(SpaceItem("Playlists", R.drawable.ic_list))
                spaceNavigationView.addSpaceItem(SpaceItem("Folders", R.drawable.ic_folder))
                spaceNavigationView.addSpaceItem(SpaceItem("Settings", R.drawable.ic_settings))
            } catch (e: Throwable) {
                e.printStackTrace()
            }

            // This sits in its own try, so a failure while adding items still lets the highlight
            // and the click listener be set up.
            try {
                spaceNavigationView.showIconOnly()
                spaceNavigationView.setCentreButtonRippleColor(R.color.black)
                // Highlights by the caller's type: MusicActivity gets 0, PlaylistsActivity 1,
                // FoldersActivity 2, and VideoActivity -1, meaning no side item, since videos sit
                // on the centre button. Any other caller, SettingsActivity included, gets no
                // highlight call.
                if (context is MusicActivity) {
                    spaceNavigationView.changeCurrentItem(0)
                } else if (context is PlaylistsActivity) {
                    spaceNavigationView.changeCurrentItem(1)
                } else if (context is VideoActivity) {
                    try {
                        // This has its own catch, so if -1 is rejected the click listener below is
                        // still attached instead of the outer catch skipping it.
                        spaceNavigationView.changeCurrentItem(-1)
                    } catch (e: Throwable) {
                    }
                } else if (context is FoldersActivity) {
                    spaceNavigationView.changeCurrentItem(2)
             }

                spaceNavigationView.setSpaceOnClickListener(object : SpaceOnClickListener {

                    override fun onItemClick(itemIndex: Int, itemName: String?) {
                        // Each branch launches only when the caller is not already that screen.
                        // For example, from PlaylistsActivity index 1 does nothing, while index 2
                        // starts FoldersActivity on top of it. Indices outside 0 to 3 match no
                        // branch.
                        when (itemIndex) {
                            0 -> {
                                try {
                                    if (context !is MusicActivity) {
                                        launchMusic(context)
                                    }
                                } catch (e: Throwable) {
                                }
                            }
                            1 -> {
                                try {
                                    if (context !is PlaylistsActivity) {
                                        launchPlaylists(context)
                                    }
                                } catch (e: Throwable) {
                                }
                            }
                            // Settings goes through launchSettings, so the theme-change result
                            // code reaches the calling activity.
                            3 -> {
                                try {
                                    if (context !is SettingsActivity) {
                                        launchSettings(context)
                                    }
                                } catch (e: Throwable) {
                                }
                            }
                            2 -> {
                                try {
                                    if (context !is FoldersActivity) {
                                        launchFolders(context)
                                    }
                                } catch (e: Throwable) {
                                }
                            }
                        }
                    }

                    // Unlike the side items, the centre button has no type check, so tapping it
                    // inside VideoActivity starts another VideoActivity. The bar is then reset to
                    // no selected item.
                    override fun onCentreButtonClick() {
                        try {
                            launchVideos(context)
                            spaceNavigationView.changeCurrentItem(-1)
                        } catch (e: Throwable) {
                        }
                    }

                    // Reselecting an item behaves exactly like clicking it, so both when blocks
                    // must be edited together to keep the two paths matching.
                    override fun onItemReselected(itemIndex: Int, itemName: String?) {
                        when (itemIndex) {
                            0 -> {
                                try {
                                    if (context !is MusicActivity) {
                                        launchMusic(context)
                                    }
                                } catch (e: Throwable) {
                                }
                            }
                            1 -> {
                                try {
                                    if (context !is PlaylistsActivity) {
                                        launchPlaylists(context)
                                    }
                                } catch (e: Throwable) {
                                }
                            }
                            3 -> {
                                try {
                                    if (context !is SettingsActivity) {
                                        launchSettings(context)
                                    }
                                } catch (e: Throwable) {
                                }
                            }
                            2 -> {
                                try {
                                    if (context !is FoldersActivity) {
                                        launchFolders(context)
                                    }
                                } catch (e: Throwable) {
                                }
                            }
                        }
                    }
                })
            } catch (e: Throwable) {
            }
        }

        fun launchSettings(context: Activity) {
            context.startActivityForResult(Intent(context, SettingsActivity::class.java), CONTRACT.THEME_CHANGE_REQUEST)
        }

        @JvmStatic
        fun launchPlaylists(context: Context) {
            context.startActivity(Intent(context, PlaylistsActivity::class.java))
        }

        fun launchMusic(context: Context) {
            context.startActivity(Intent(context, MusicActivity::class.java))
        }

        @JvmStatic
        fun launchVideos(context: Context) {
            context.startActivity(Intent(context, VideoActivity::class.java))
        }

        @JvmStatic
        fun launchFolders(context: Context) {
            context.startActivity(Intent(context, FoldersActivity::class.java))
        }

        @JvmStatic
        fun launchSearch(context: Context) {
            context.startActivity(Intent(context, SearchActivity::class.java))
        }

        /**
         * Starts VlcPlayerActivity with no extras. ImplicitVideoActivity marks the file playing in
         * the database before calling this.
         */
        @JvmStatic
        fun launchPlayer(context: Context) {
            context.startActivity(Intent(context, VlcPlayerActivity::class.java))
        }
    }
}
