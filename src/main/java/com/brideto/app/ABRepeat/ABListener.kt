package com.brideto.app.ABRepeat

/**
 * Told the A and B marks of A-B repeat by a player service, in milliseconds; -1 means unset.
 */
interface ABListener {
    fun setATime(time: Long)
    fun setBTime(time: Long)
}
