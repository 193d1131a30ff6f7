/*
 * Two-outcome callback, success or failure, that carries no data.
 */
package com.brideto.app.interfaces

interface TaskListener {
    fun onSuccess()
    fun onFailure()
}
