/*
 * Lets a list ask whether a playlist id starts checked, and report check changes.
 */
package com.brideto.app.interfaces

interface ShouldCheckListener {
    fun shouldCheck(playlistId : Int) : Boolean
    fun checkChanged(checked : Boolean, playlistId : Int)
}
