/*
 * Sets up process-wide state when the application starts. The base context installs MultiDex
 * first. Then onCreate registers a media-scanner broadcast receiver, scans the library once on the
 * first launch, creates two notification channels on API 26 and up, and starts the AppLovin SDK.
 * After the first launch, each finished media scan triggers Loader.scanLibrary again through the
 * receiver held in mMediaScannerReceiver.
 */
package com.brideto.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.support.multidex.MultiDex

import androidx.appcompat.app.AppCompatDelegate

import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.brideto.app.core.Loader
import com.brideto.app.core.VionUtils

class BrowserApp : Application() {
    companion object {
        private val TAG = "BrowserApp"
        /**
         * Each channel constant serves as both the channel ID and its user-visible name.
         */
        const val CHANNEL_MUSIC = "Now playing"
        const val CHANNEL_VIDEO_BACKGROUND = "Background playing"
        init {
            // Vector drawable compat is enabled only on API 19
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
        }
    }

    /**
     * Stays null until registerMediaScannerListener runs; a non-null value means a receiver is
     * already registered, so repeated calls do not add a second one.
     */
    var mMediaScannerReceiver:BroadcastReceiver?=null;

    fun registerMediaScannerListener() {
        if(mMediaScannerReceiver == null ) {
            mMediaScannerReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    VionUtils.log("scanning intent received... processing");
                    if (intent.action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                        // this@BrowserApp passes the application itself, not the receiver's
                        // context argument.
                        Loader.scanLibrary(this@BrowserApp)
                    }
                }
            }
            val filter = IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            registerReceiver(mMediaScannerReceiver, filter);
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base);
        // Runs before onCreate so that classes in secondary dex files can load before any other
        // app code touches them.
        MultiDex.install(this);
    }

    private fun createNotificationChannels() {
        // NotificationChannel exists only from API 26 (O), so older devices get no channels.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val musicChannel = NotificationChannel(CHANNEL_MUSIC,
                    CHANNEL_MUSIC, NotificationManager.IMPORTANCE_LOW)
                    .apply {
                        description = "Notification channel for now playing..."
                    }
            val videoChannel = NotificationChannel(CHANNEL_VIDEO_BACKGROUND,
                    CHANNEL_VIDEO_BACKGROUND, NotificationManager.IMPORTANCE_LOW)
                    .apply {
                        description = "Notification channel for video background playing..."
                    }
            // Register the channels with the system
            val notificationManager: NotificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(musicChannel)
            notificationManager.createNotificationChannel(videoChannel)
        }
    }

    override fun onCreate() {
        super.onCreate()
        registerMediaScannerListener()
        val pref = getSharedPreferences("Files_Records", Context.MODE_PRIVATE)
        // A missing key defaults to true, so a fresh install scans here once; later launches
        // depend on scanner broadcasts.
        if (pref.getBoolean("isFirstTime", true)) {
            Loader.scanLibrary(this)
        }
        // The flag is written false on every launch, not only the first.
        pref.edit().putBoolean("isFirstTime", false).apply()
        createNotificationChannels()

        // The mediation provider is set before initializeSdk; the empty callback means nothing
        // waits on initialization.
        AppLovinSdk.getInstance(this).setMediationProvider("max"); AppLovinSdk.initializeSdk(this, object : AppLovinSdk.SdkInitializationListener {
            override fun onSdkInitialized(config: AppLovinSdkConfiguration?) {

            }
        })
    }
}
