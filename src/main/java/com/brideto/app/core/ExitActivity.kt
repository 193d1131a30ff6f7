package com.brideto.app.core

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Closes the app: it clears the task and finishes, so that the next start builds every screen anew.
 */
class ExitActivity : Activity() {

    companion object {
        fun exit(activity: Activity) {
            activity.startActivity(
                Intent(activity, ExitActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finishAndRemoveTask()
    }
}
