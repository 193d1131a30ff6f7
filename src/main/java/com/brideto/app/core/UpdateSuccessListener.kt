package com.brideto.app.core

import android.app.Activity
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.OnSuccessListener

/**
 * is called when updatemanager is able to provide AppUpdateinfo object
 *
 *[info] is for showing details
 */
internal class UpdateSuccessListener(private val appUpdateManager: AppUpdateManager,private val activity: Activity
) : OnSuccessListener<AppUpdateInfo> {
    override fun onSuccess(info: AppUpdateInfo) {

        // Nothing happens unless an update is available and the flexible type is allowed, so no
        // dialog appears otherwise.
        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            if (info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE))
            //this is the main code for showing an in-app update dialog
                try {
                    // The flow's result comes back to this activity under
                    // CONTRACT.APP_UPDATE_REQUEST.
                    appUpdateManager.startUpdateFlowForResult(
                        info,
                        AppUpdateType.FLEXIBLE,
                        activity,
                        CONTRACT.APP_UPDATE_REQUEST
                    )
                } catch (e: Exception) {

                    e.printStackTrace()
                    // If starting the flow throws, the exception is printed and VionUtils.rateNow
                    // runs in its place.
                    VionUtils.rateNow(activity)
                }
        }
    }
}
