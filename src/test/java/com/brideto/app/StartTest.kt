package com.brideto.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.SplashAcitivity
import com.brideto.app.core.VionUtils
import com.brideto.app.tabMusic.MusicActivity
import com.brideto.app.tabVideo.VideoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The start as the manifest declares it: media files on storage in, the rows that the home screen
 * lists out. `mvn test -Dtest=StartTest` is also the README's way to start the program: it prints
 * the screen that the start reaches and its rows.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    /** Runs the main looper until [done] holds, while the app's worker threads go on. */
    private fun waitFor(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
    }

    @Test
    fun splashScansStorageAndHomeListsTheVideos() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The volume root as Loader finds it: what comes before "Android" in the app's files dir.
        val root = File(app.getExternalFilesDirs(null)[0].absolutePath.substringBefore("Android"))
        for (name in listOf("Movies/holiday.mp4", "Movies/party.mkv", "Clips/zoo.avi", "Music/song.mp3")) {
            File(root, name).apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(2048))
        }

        val splashController = Robolectric.buildActivity(SplashAcitivity::class.java).setup()
        val splash = splashController.get()
        waitFor { shadowOf(app).broadcastIntents.count { it.action == "16" } >= 2 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        val next = shadowOf(splash).nextStartedActivity
        println("screen: " + next.component!!.className)
        assertEquals(VideoActivity::class.java.name, next.component!!.className)

        val home = Robolectric.buildActivity(VideoActivity::class.java, next).setup().get()
        waitFor { (home.adapter?.itemCount ?: 0) >= 3 }
        val rows = home.adapter!!.list.map { "${it.name} | ${it.folderName} | ${it.size} bytes" }
        rows.forEach { println("row: $it") }
        assertEquals(listOf("holiday.mp4", "party.mkv", "zoo.avi"), home.adapter!!.list.mapNotNull { it.name }.sorted())
        // Splash observes a shared LiveData: the next test's splash may only observe once this one is gone.
        splashController.destroy()
    }

    @Test
    fun firstStartIsRecordedAndMusicHomepageOpensMusic() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        assertFalse(app.getSharedPreferences("Files_Records", Context.MODE_PRIVATE).getBoolean("isFirstTime", true))
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        VionUtils.storeHomepage(app, CONTRACT.HOMEPAGE_MUSIC)
        val splashController = Robolectric.buildActivity(SplashAcitivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        VionUtils.storeHomepage(app, CONTRACT.HOMEPAGE_VIDEOS)
        val next = shadowOf(splashController.get()).nextStartedActivity
        splashController.destroy()
        assertEquals(MusicActivity::class.java.name, next?.component?.className)
    }
}
