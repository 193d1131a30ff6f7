/*
 * One callback per listing option, such as never played, favourites or all.
 */
package com.brideto.app.interfaces

interface OptionChosenCallback {
    fun onNeverPlayedClick()
    fun onFavouriteClick()
    fun onRecentlyAddedClick()
    fun onMostPlayedClick()
    fun onAllClick()
}
