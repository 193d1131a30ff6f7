package com.brideto.app.tabVideo

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import com.brideto.app.R
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.tabVideo.viewholders.VHVideo
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * The host's media provider for the tests: it knows the _ID of each file the test made, and
 * answers MediaStore's write and delete requests with a pending intent (the system's consent
 * screen); the test then answers the request as that screen would.
 */
class TestMediaProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<out String>?, s: String?, args: Array<out String>?, o: String?): Cursor =
        MatrixCursor(arrayOf("_id")).apply { ids[args?.firstOrNull()]?.let { addRow(arrayOf(it)) } }
    override fun call(method: String, arg: String?, extras: Bundle?) = Bundle().apply {
        putParcelable("result", PendingIntent.getActivity(context, 0, Intent(method), PendingIntent.FLAG_IMMUTABLE))
    }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

    companion object { val ids = HashMap<String, Long>() }
}

/** A fresh database, media files the test makes, and the home screen started as the app starts it. */
open class VideoHome {
    val app: Application = RuntimeEnvironment.getApplication()
    val dao get() = VionDatabase.getInstance(app).DAO
    val dir = File(Environment.getExternalStorageDirectory(), "Movies").apply { mkdirs() }

    init {
        VionDatabase.instance = Room.inMemoryDatabaseBuilder(app, VionDatabase::class.java).allowMainThreadQueries().build()
        Robolectric.setupContentProvider(TestMediaProvider::class.java, "media")
        // VionUtils keeps the first test's preferences object; each test starts on its own.
        VionUtils::class.java.getDeclaredField("sharedPrefs").apply { isAccessible = true }.set(null, null)
        // FileProvider keeps the roots of the first storage it saw; each test has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    fun waitUntil(what: String, cond: () -> Boolean) {
        repeat(300) {
            // A few ms of clock each round, so that pending layout frames run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** A file on storage and its database row. */
    fun media(name: String, size: Long = 16, type: String = "video", added: Long = 1): ModelGenericFile {
        val f = File(dir, name).apply { writeBytes(ByteArray(size.toInt())) }
        dao.insertNow(ModelGenericFile(0, type, name, dir.path, "Movies", f.path, size, 1000L, added, added, "720", "1280", albumArt = null))
        return dao.getGenericFileByPath(f.path)!!.also { TestMediaProvider.ids[f.path] = it.id + 100L }
    }

    fun home(rows: Int): VideoActivity {
        val home = Robolectric.buildActivity(VideoActivity::class.java, Intent(app, VideoActivity::class.java)).setup().get()
        waitUntil("$rows rows") { home.adapter!!.itemCount == rows }
        return home
    }

    fun names(home: VideoActivity) = home.adapter!!.list.map { it.name }

    fun row(home: VideoActivity, pos: Int): VHVideo {
        val rv = home.findViewById<RecyclerView>(R.id.recycler_view)
        rv.scrollToPosition(pos)
        waitUntil("row $pos") { rv.findViewHolderForAdapterPosition(pos) != null }
        return rv.findViewHolderForAdapterPosition(pos) as VHVideo
    }

    fun selectBar(home: VideoActivity): View = home.findViewById(R.id.layout_select_mode)

    /** Presses the positive button of the latest dialog, after typing [text] into its field. */
    fun confirmLatestDialog(text: String? = null) {
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        text?.let { find(d.window!!.decorView, EditText::class.java)!!.setText(it) }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    fun <V : View> find(v: View, cls: Class<V>): V? {
        if (cls.isInstance(v)) return cls.cast(v)
        if (v is ViewGroup) (0 until v.childCount).forEach { i -> find(v.getChildAt(i), cls)?.let { return it } }
        return null
    }

    /** The system's consent screen answers the MediaStore request [code] with OK. */
    fun grant(home: VideoActivity, code: Int) {
        waitUntil("request $code") { shadowOf(home).lastIntentSenderRequest?.requestCode == code }
        shadowOf(home).callOnActivityResult(code, Activity.RESULT_OK, null)
    }

    /** The streams that the latest share chooser carries. */
    fun sharedStreams(home: VideoActivity): List<Uri> {
        val chooser = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        return send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
            ?: listOfNotNull(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }
}
