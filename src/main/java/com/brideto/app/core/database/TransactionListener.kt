/*
 * A callback contract with a single completion hook that takes no arguments.
 */
package com.brideto.app.core.database

interface TransactionListener {
    fun onSuccess()
}
