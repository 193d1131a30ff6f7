package com.brideto.app.core

import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener

/**
 * logs every change of the in-app update install state
 */
internal object UpdateStateListener : InstallStateUpdatedListener {
    /**
     * Only records that the install state changed; none of the state's fields are read.
     */
    override fun onStateUpdate(state: InstallState) {
        VionUtils.log("UPDATE CHECK LISTENER state changed")
    }
}
