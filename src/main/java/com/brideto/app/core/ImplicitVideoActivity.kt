package com.brideto.app.core

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class ImplicitVideoActivity : AppCompatActivity() {
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent: Intent = getIntent()
        val contentUri: Uri? = intent.getData()
        // finish() does not end onCreate, so the return is what stops further work. The toast
        // still shows after finish().
        if (contentUri == null) {
            finish()
            VionUtils.showToast(this@ImplicitVideoActivity, "Loading failed...")
            return
        }
        VionUtils.log("recieved content uri = " + contentUri.toString())
        // A null path shows a toast and leaves onCreate early.
        val path = VionUtils.getPath(this@ImplicitVideoActivity, contentUri)
            ?: return VionUtils.showToast(this@ImplicitVideoActivity, "empty uri passed")
        VionUtils.log("convertedTo= $path")
    }
}
