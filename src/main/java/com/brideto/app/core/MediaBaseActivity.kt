package com.brideto.app.core

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import com.brideto.app.R
import com.brideto.app.core.database.VionDatabase
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The base of the app's screens: it applies the theme that the user stored (CONTRACT.THEME_*),
 * and receives the answers to the requests that VionUtils sends (43: the storage folder grant;
 * on Android 11 and later 102: rename, 101: delete).
 */
open class MediaBaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(
            when (VionUtils.getTheme(this)) {
                CONTRACT.THEME_MAGENTA -> R.style.AppTheme_Magenta
                CONTRACT.THEME_GREEN -> R.style.AppTheme_Green
                CONTRACT.THEME_PURPLE -> R.style.AppTheme_Purple
                CONTRACT.THEME_SEA -> R.style.AppTheme_Sea
                else -> R.style.AppTheme
            }
        )
        super.onCreate(savedInstanceState)
    }

    /**
     * On RESULT_OK, 43 keeps the storage folder that the user granted (the rename and delete tasks
     * read the persisted grants), 102 renames VionUtils.toBeNamed to VionUtils.toBeRenamedNewName through the
     * rename task, and 101 drops VionUtils.filesToDelete from the database and broadcasts "18".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            102 -> VionUtils.toBeNamed?.let { file ->
                val newName = VionUtils.toBeRenamedNewName
                CoroutineScope(Dispatchers.IO).launch {
                    renameNow(this@MediaBaseActivity, DocumentFile.fromFile(File(file.path!!)), newName, file, null)
                }
            }
            CONTRACT.EXTERNAL_STORAGE_WRITE_PERMISSION_REQUEST -> data?.data?.let {
                contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
            101 -> {
                val deleted = ArrayList(VionUtils.filesToDelete)
                CoroutineScope(Dispatchers.IO).launch {
                    val dao = VionDatabase.getInstance(this@MediaBaseActivity).getDAO()
                    for (file in deleted) dao.delete(file)
                    sendBroadcast(Intent(CONTRACT.ACTION_REFRESH_LIST))
                }
            }
        }
    }
}
