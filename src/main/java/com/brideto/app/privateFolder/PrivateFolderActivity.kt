package com.brideto.app.privateFolder

import android.content.Intent
import android.os.Bundle
import android.widget.Button

import com.brideto.app.R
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

        findViewById<Button>(R.id.btn_private_videos).setOnClickListener { openLister(70) }
        findViewById<Button>(R.id.btn_private_images).setOnClickListener { openLister(80) }
        findViewById<Button>(R.id.btn_private_audios).setOnClickListener { openLister(90) }
        findViewById<Button>(R.id.btn_private_settings).setOnClickListener {
            startActivity(Intent(this, PrivateFolderSettings::class.java))
        }
    }

    private fun openLister(type: Int) {
        startActivity(Intent(this, PrivateListerActivity::class.java).putExtra("private_type", type))
    }
}
