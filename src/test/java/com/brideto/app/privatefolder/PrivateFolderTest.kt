/*
 * Exercises the private folder end to end under Robolectric: creating and checking a passcode,
 * choosing a media kind, importing files through the document picker into app-private folders,
 * moving them out or deleting them, opening them in viewers and changing the passcode in settings.
 * Navigation is followed without real launches: a screen acts, next pops the intent it started,
 * and the test builds the target activity from that intent. reset clears the passcode and
 * fingerprint flag before every test. List checks must go through rows, which waits for the
 * background loader before any view holder is touched.
 */
package com.brideto.app.privatefolder

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.brideto.app.R
import com.brideto.app.core.VionUtils
import com.brideto.app.privateFolder.AddPasscodeActivity
import com.brideto.app.privateFolder.PrivateAuthenticateActivity
import com.brideto.app.privateFolder.PrivateFolderActivity
import com.brideto.app.privateFolder.PrivateFolderSettings
import com.brideto.app.privateFolder.PrivateListerActivity
import com.brideto.app.privateFolder.viewer.AudioViewer
import com.brideto.app.privateFolder.viewer.ImageViewer
import com.brideto.app.privateFolder.viewer.VideoView
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PrivateFolderTest {
    /**
     * Application context on which every VionUtils passcode and fingerprint read or write in these
     * tests is made.
     */
    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun reset() {
        // VionUtils caches its preferences across tests: start each one without a passcode.
        VionUtils.storePasscode(ctx, 0)
        // Clearing the fingerprint flag lets the tests that expect it to turn on start from false.
        VionUtils.storeFingerPrintLogin(ctx, false)
    }

    /**
     * Advances the main looper clock by ms and runs whatever falls due; with the default 0 it runs
     * only tasks already posted, such as a pending toast.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * nextStartedActivity consumes the intent, so two calls return two different starts; the
     * intent is returned so callers can build the target with its extras and data.
     */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): Intent {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return intent
    }

    /**
     * Typing alone is enough to unlock, as the test for the right passcode shows, so callers that
     * expect failure must still click authenticate.
     */
    private fun unlock(code: String): PrivateAuthenticateActivity {
        val a = Robolectric.buildActivity(PrivateAuthenticateActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.edit_passcode).setText(code)
        return a
    }

    @Test
    fun firstPasscodeIsCreatedThenUnlocks() {
        // A bare Activity serves as the home screen so the first start made by launchPrivateFolder
        // can be read from its shadow.
        val home = Robolectric.buildActivity(Activity::class.java).setup().get()
        VionUtils.launchPrivateFolder(home)
        // With the passcode at 0 from reset, the authentication screen forwards to
        // AddPasscodeActivity and finishes itself.
        val auth = Robolectric.buildActivity(PrivateAuthenticateActivity::class.java, next(home, PrivateAuthenticateActivity::class.java)).setup().get()
        val add = Robolectric.buildActivity(AddPasscodeActivity::class.java, next(auth, AddPasscodeActivity::class.java)).setup().get()
        assertTrue(auth.isFinishing)

        add.findViewById<EditText>(R.id.edit_new_passcode).setText("4321")
        add.findViewById<EditText>(R.id.edit_confirm_passcode).setText("4321")
        // The switch is set before the click so the fingerprint choice is saved along with the new
        // passcode.
        add.findViewById<Switch>(R.id.sw_fingerprint).isChecked = true
        add.findViewById<Button>(R.id.btn_change_passcode).performClick()
        assertEquals(4321, VionUtils.getPasscode(ctx))
        assertTrue(VionUtils.getFingerPrintLogin(ctx))
        assertTrue(add.isFinishing)
    }

    @Test
    fun mismatchedFirstPasscodeIsNotStored() {
        val add = Robolectric.buildActivity(AddPasscodeActivity::class.java).setup().get()
        add.findViewById<EditText>(R.id.edit_new_passcode).setText("1111")
        add.findViewById<EditText>(R.id.edit_confirm_passcode).setText("2222")
        add.findViewById<Button>(R.id.btn_change_passcode).performClick()
        // The error appears on the confirm field, the stored passcode stays at the 0 set by reset,
        // and the screen stays open for another try.
        assertNotNull(add.findViewById<EditText>(R.id.edit_confirm_passcode).error)
        assertEquals(0, VionUtils.getPasscode(ctx))
        assertFalse(add.isFinishing)
    }

    @Test
    fun rightPasscodeOpensFolderWhileTyping() {
        VionUtils.storePasscode(ctx, 1234)
        val a = unlock("1234")
        next(a, PrivateFolderActivity::class.java)
        assertTrue(a.isFinishing)
    }

    @Test
    fun wrongPasscodeSaysSo() {
        VionUtils.storePasscode(ctx, 1234)
        // "99" does not match 1234, so typing starts nothing; the explicit click then produces the
        // toast once idle runs it.
        val a = unlock("99")
        a.findViewById<Button>(R.id.btn_authenticate).performClick()
        idle()
        assertEquals("Wrong passcode", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)
        assertFalse(a.isFinishing)
    }

    @Test
    fun folderOffersKindsAndSettings() {
        val f = Robolectric.buildActivity(PrivateFolderActivity::class.java).setup().get()
        // Each button must send private_type: videos 70, images 80, audios 90; the default of -1
        // makes a missing extra fail the check.
        listOf(R.id.btn_private_videos to 70, R.id.btn_private_images to 80, R.id.btn_private_audios to 90).forEach { (id, type) ->
            f.findViewById<Button>(id).performClick()
            assertEquals(type, next(f, PrivateListerActivity::class.java).getIntExtra("private_type", -1))
        }
        f.findViewById<Button>(R.id.btn_private_settings).performClick()
        next(f, PrivateFolderSettings::class.java)
    }

    private fun lister(type: Int) = Robolectric.buildActivity(PrivateListerActivity::class.java,
        Intent(ctx, PrivateListerActivity::class.java).putExtra("private_type", type)).setup().get()

    /** Waits for the background loader to hand its rows to the list, then lays them out. */
    private fun rows(a: PrivateListerActivity, n: Int): RecyclerView {
        val rv = a.findViewById<RecyclerView>(R.id.recycler_view)
        // Polls at most 300 rounds of 10 ms looper time plus 10 ms real sleep, about 6 seconds, so
        // the loader thread can post its result to the main looper.
        for (i in 0 until 300) {
            idle(10)
            if (rv.adapter?.itemCount == n) break
            Thread.sleep(10)
        }
        assertEquals(n, rv.adapter?.itemCount)
        // Without a measure and layout pass the RecyclerView binds no view holders and
        // findViewHolderForAdapterPosition returns null.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        return rv
    }

    /** Imports a file through the document picker's result, as a tap on the add bar asks for. */
    private fun importFile(a: PrivateListerActivity, name: String, mime: String): File {
        val src = File(ctx.cacheDir, name)
        // A 4x4 PNG gives the source file real image bytes to import.
        FileOutputStream(src).use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        a.findViewById<LinearLayout>(R.id.layoutAdd).performClick()
        // Tapping the add bar must start ACTION_OPEN_DOCUMENT for a result, filtered by the mime
        // type of the lister's kind.
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        assertEquals(mime, pick.intent.type)
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(src)))
        // The source is gone after the result, so import moves the file rather than copying it;
        // the returned File is only its former path.
        assertFalse(src.exists())
        return src
    }

    @Test
    fun importThenMoveOutAnImage() {
        val a = lister(80)
        assertEquals("Add Image", a.findViewById<TextView>(R.id.tvAddName).text)
        importFile(a, "pic.png", "image/*")
        // The hidden copy drops the extension: pic.png is stored as "pic" under Pri_Img.
        val hidden = File(a.getExternalFilesDir("Pri_Img"), "pic")
        assertTrue(hidden.exists())
        idle(1000)
        val rv = rows(a, 1)

        // A long press selects the row and switches the add bar to Move Out, so the next tap on it
        // moves the selection.
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        assertEquals("Move Out", a.findViewById<TextView>(R.id.tvAddName).text)
        a.findViewById<LinearLayout>(R.id.layoutAdd).performClick()
        val toast = ShadowToast.getTextOfLatestToast()
        // The toast reads "Moved to\n\n" followed by the destination path; the moved file gets its
        // extension back, as pic.png under Public Images.
        val moved = File(toast.removePrefix("Moved to\n\n"))
        assertTrue(moved.path.endsWith("Public Images/pic.png"))
        assertTrue(moved.exists())
        assertFalse(hidden.exists())
        assertEquals("Add Image", a.findViewById<TextView>(R.id.tvAddName).text)
    }

    @Test
    fun importKeepsSameNamedFilesAndTakesNamesWithoutDot() {
        val a = lister(80)
        listOf("pic.png", "pic.jpg", "plain").forEach { importFile(a, it, "image/*") }
        // pic.png becomes "pic", pic.jpg then finds "pic" taken and becomes "pic (1)", and
        // "plain", having no dot, keeps its whole name.
        assertEquals(listOf("pic", "pic (1)", "plain"), a.getExternalFilesDir("Pri_Img")!!.list()!!.sorted())
        a.findViewById<LinearLayout>(R.id.layoutAdd).performClick()
        // A content Uri from an authority nothing serves cannot be read, so import reports the
        // toast instead of creating a file.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://nowhere/1")))
        assertEquals("This file cannot be moved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun moveOutThatCannotWriteSaysSoAndKeepsTheFile() {
        val a = lister(80)
        importFile(a, "pic.png", "image/*")
        val hidden = File(a.getExternalFilesDir("Pri_Img"), "pic")
        // Cuts the external files path at "Android" to reach the storage root, e.g.
        // /storage/emulated/0/Android/data/... gives /storage/emulated/0/, where a plain file
        // named Public Images stands in the folder's place.
        val blocker = a.getExternalFilesDir(null)!!.path.let { File(it.substring(0, it.indexOf("Android")), "Public Images") }
        blocker.writeText("") // a file where the public folder should go
        rows(a, 1).findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        a.findViewById<LinearLayout>(R.id.layoutAdd).performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Move out failed"))
        assertTrue(hidden.exists())
        // Clearing toasts makes the second check see only what the popup menu path reports.
        ShadowToast.reset()
        rows(a, 1).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageView>(R.id.btn_more).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.item_private_move_out))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Move out failed"))
        assertTrue(hidden.exists())
        blocker.delete()
    }

    @Test
    fun deleteFromRowMenu() {
        val a = lister(90)
        importFile(a, "song.mp3", "audio/*")
        val hidden = File(a.getExternalFilesDir("Pri_aud"), "song")
        val rv = rows(a, 1)
        // btn_more opens a popup menu; the test calls its click listener directly with the delete
        // item, as a tap would.
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageView>(R.id.btn_more).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.item_private_delete))
        assertFalse(hidden.exists())
        assertEquals("deleted", ShadowToast.getTextOfLatestToast())
        // Waiting for zero rows confirms the list reloads after the delete.
        rows(a, 0)
    }

    private fun <T : Activity> openRow(type: Int, folder: String, cls: Class<T>): Pair<T, File> {
        // The file named clip is written straight into the folder before the lister is built, so
        // the first load already finds one row.
        val f = File(ctx.getExternalFilesDir(folder), "clip").apply { FileOutputStream(this).use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val a = lister(type)
        rows(a, 1).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val intent = next(a, cls)
        assertEquals(f.absolutePath, intent.data.toString())
        return Robolectric.buildActivity(cls, intent).setup().get() to f
    }

    @Test
    fun videoViewerPlaysItsFile() {
        val (v, f) = openRow(70, "Pri_vid", VideoView::class.java)
        val player = v.exoPlayer!!
        // The player must be attached to the PlayerView and set to start on its own.
        assertTrue(v.findViewById<PlayerView>(R.id.player_view).player === player)
        assertTrue(player.playWhenReady)
        assertEquals(f.absolutePath, player.currentMediaItem!!.playbackProperties!!.uri.path)
    }

    @Test
    fun audioViewerPlaysAndToggles() {
        val (v, f) = openRow(90, "Pri_aud", AudioViewer::class.java)
        // The audio player is read by reflection from the private field exoPlayer.
        val player = AudioViewer::class.java.getDeclaredField("exoPlayer").apply { isAccessible = true }.get(v) as ExoPlayer
        assertEquals(f.absolutePath, player.currentMediaItem!!.playbackProperties!!.uri.path)
        assertTrue(player.playWhenReady)
        // imageView2 toggles playback, so one tap pauses the player that began playing.
        v.findViewById<ImageView>(R.id.imageView2).performClick()
        assertFalse(player.playWhenReady)
        idle(1000)
        // With the player paused for a second of looper time, the position label shows "0:00".
        assertEquals("0:00", v.findViewById<TextView>(R.id.textView).text.toString())
        // once closed, the screen no longer refreshes its labels
        val c = Robolectric.buildActivity(AudioViewer::class.java, Intent(ctx, AudioViewer::class.java).setData(Uri.parse(f.absolutePath))).setup()
        val t = c.get().findViewById<TextView>(R.id.textView)
        // After destroy, the label is overwritten and two seconds are run; "x" surviving shows no
        // refresh callback is left posted.
        c.pause().stop().destroy(); t.text = "x"; idle(2000)
        assertEquals("x", t.text.toString())
    }

    @Test
    fun imageViewerShowsItsFile() {
        val (v, _) = openRow(80, "Pri_Img", ImageViewer::class.java)
        // A non-null drawable shows the viewer decoded the file it was given.
        assertNotNull(v.findViewById<ImageView>(R.id.imageView).drawable)
    }

    @Test
    fun changePasscode() {
        VionUtils.storePasscode(ctx, 1234)
        val s = Robolectric.buildActivity(PrivateFolderSettings::class.java).setup().get()
        val old = s.findViewById<EditText>(R.id.edit_old_passcode)
        val new = s.findViewById<EditText>(R.id.edit_new_passcode)
        val confirm = s.findViewById<EditText>(R.id.edit_confirm_passcode)
        old.setText("1111"); new.setText("5678"); confirm.setText("5678")
        s.findViewById<Button>(R.id.btn_change_passcode).performClick()
        // A wrong old passcode marks the old field and leaves 1234 stored.
        assertNotNull(old.error)
        assertEquals(1234, VionUtils.getPasscode(ctx))

        old.setText("1234")
        s.findViewById<Button>(R.id.btn_change_passcode).performClick()
        assertEquals(5678, VionUtils.getPasscode(ctx))
        // After a successful change the new passcode field is cleared.
        assertEquals("", new.text.toString())
        // The fingerprint switch stores its value as soon as it changes, without the change
        // button.
        s.findViewById<Switch>(R.id.sw_fingerprint).isChecked = true
        assertTrue(VionUtils.getFingerPrintLogin(ctx))
    }
}
