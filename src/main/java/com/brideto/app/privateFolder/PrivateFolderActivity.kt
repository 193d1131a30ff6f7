/*
 * Each of the three type buttons starts PrivateListerActivity through openLister, with its own
 * CONTRACT type stored under CONTRACT.PRIVATE_TYPE_KEY. The settings button starts
 * PrivateFolderSettings with no extras. The activity keeps no state of its own and does not
 * finish, so Back returns here from whatever it opened.
 */
package com.brideto.app.privateFolder

import android.content.Intent
import android.os.Bundle
import android.widget.Button

import com.brideto.app.R
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.MediaBaseActivity

/**
 * The private folder, opened by PrivateAuthenticateActivity once unlocked: it chooses the kind of
 * files (PrivateListerActivity with "private_type" 70 videos, 80 images, 90 audios) and opens
 * PrivateFolderSettings.
 */
class PrivateFolderActivity : MediaBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_private_folder)

        findViewById<Button>(R.id.btn_private_videos).setOnClickListener { openLister(CONTRACT.PRIVATE_TYPE_VIDS) }
        findViewById<Button>(R.id.btn_private_images).setOnClickListener { openLister(CONTRACT.PRIVATE_TYPE_IMGS) }
        findViewById<Button>(R.id.btn_private_audios).setOnClickListener { openLister(CONTRACT.PRIVATE_TYPE_AUDS) }
        findViewById<Button>(R.id.btn_private_settings).setOnClickListener {
            startActivity(Intent(this, PrivateFolderSettings::class.java))
        }
    }

    /**
     * The type is the only extra sent, e.g. CONTRACT.PRIVATE_TYPE_IMGS for the images button.
     */
    private fun openLister(type: Int) {
        startActivity(Intent(this, PrivateListerActivity::class.java).putExtra(CONTRACT.PRIVATE_TYPE_KEY, type))
    }
}
