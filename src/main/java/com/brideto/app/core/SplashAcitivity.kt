/*
 * Shows a splash layout, makes sure the two storage permissions are held, then opens the videos or
 * music screen after a delay. On API 23 and above, missing permissions are requested at runtime.
 * The result either asks again behind a rationale dialog, or sends the user to the app's system
 * settings page. Once they are granted, a library scan runs on an IO coroutine before navigation.
 * Request code 1 is shared by the runtime request and the settings launch, so both callbacks test
 * for it.
 */
package com.brideto.app.core

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import com.anthonycr.grant.PermissionsManager
import com.brideto.app.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SplashAcitivity : AppCompatActivity() {

    companion object{
        /**
         * Order and size matter: the rationale check in onRequestPermissionsResult reads indexes 0
         * and 1 directly.
         */
        val REQUIRED_PERMISSIONS = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        fun hasAllPerms(context: Context, requiredPermissions: Array<String>): Boolean {
            // Returns true only when every entry in the array is currently held, as reported by
            // the PermissionsManager singleton.
            return PermissionsManager.getInstance().hasAllPermissions(context, requiredPermissions)
        }

        /**
         * Passed to Loader.scanLibrary from onActivityResult so that navigation waits until the
         * scan reports completion.
         */
        interface ScanCompleteListener {
            fun onScanCompleted()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        if (hasAllPerms(this, REQUIRED_PERMISSIONS))
            launchActivity()
        else {
            // Runtime permission requests exist only from API 23, so older devices skip the
            // request and launch directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requestPermissions(
                REQUIRED_PERMISSIONS, 1
            )
            else launchActivity()
        }

        // An autoscan runs here only when permissions are already held and the autoscan preference
        // is set; a fresh grant scans from the permission callback instead.
        if (hasAllPerms(applicationContext, REQUIRED_PERMISSIONS) && VionUtils.getAutoscan(this)) Loader.scanLibrary(this)
        Loader.isScanningLibrary.observe(this, Observer<Boolean> {  })
    }

    fun launchActivity(){
        // Posting to the main looper keeps navigation and finish on the UI thread after a 1100 ms
        // splash delay.
        Handler(mainLooper).postDelayed({
            // Any homepage value other than the music constant falls through to the videos screen.
            when(VionUtils.getHomepage(this)){
                CONTRACT.HOMEPAGE_VIDEOS -> {
                    LaunchUtils.launchVideos(this)
                }
                CONTRACT.HOMEPAGE_MUSIC -> {
                    LaunchUtils.launchMusic(this)
                }
                else -> {
                    LaunchUtils.launchVideos(this)
                }
            }
            // Finishing removes the splash from the back stack, so pressing back from the home
            // screen does not return here.
            finish()
        }, 1100)
    }

    private fun launchActivityLongDelayed(){
        // Called from an IO coroutine, so the Handler bound to mainLooper is what moves navigation
        // back to the UI thread, after 2000 ms.
        Handler(mainLooper).postDelayed({
            when(VionUtils.getHomepage(this)){
                CONTRACT.HOMEPAGE_VIDEOS -> {
                    LaunchUtils.launchVideos(this)
                }
                CONTRACT.HOMEPAGE_MUSIC -> {
                    LaunchUtils.launchMusic(this)
                }
                else -> {
                    LaunchUtils.launchVideos(this)
                }
            }
            finish()
        }, 2000)
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Permissions are re-checked through PermissionsManager rather than read from
        // grantResults, so a partial grant still counts as missing.
        if (requestCode != 1 || !PermissionsManager.getInstance().hasAllPermissions(this, REQUIRED_PERMISSIONS)) {
            // True when the user declined without choosing not to be asked again; in that case the
            // runtime dialog can still be shown.
            if(shouldShowRequestPermissionRationale(REQUIRED_PERMISSIONS[0]) || shouldShowRequestPermissionRationale(REQUIRED_PERMISSIONS[1])){
                VionUtils.displayHintDialog(
                    this,
                    "Permissions are required",
                    "For MP Player to play videos and songs, you need to grant STORAGE access permissions to it.\n\nready to do that? Please click \"Allow\" in the next screen",
                    "Proceed"
                ){ _, _ ->
                    requestPermissions(
                        REQUIRED_PERMISSIONS,
                        1
                    )
                }
            }else {
                // With no rationale for either permission, the runtime dialog will not reappear,
                // so only the settings page can grant them.
                askForPermissionsInSettings()
            }
        }else{
            //START SCANNING HERE
            CoroutineScope(Dispatchers.IO).launch {
                Loader.scanLibrary(applicationContext)
                // Runs after scanLibrary returns, then waits a further 2000 ms before opening the
                // homepage.
                launchActivityLongDelayed()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Reached on return from the settings page; while permissions are still missing, the
        // settings dialog is shown again and the loop repeats.
        if (requestCode != 1 || !PermissionsManager.getInstance().hasAllPermissions(this, REQUIRED_PERMISSIONS)) {
            askForPermissionsInSettings()
        }else{
            CoroutineScope(Dispatchers.IO).launch {
                Loader.scanLibrary(applicationContext, object: ScanCompleteListener{
                    override fun onScanCompleted() {
                        launchActivity()
                    }
                })
            }
        }

    }

    private fun askForPermissionsInSettings(){
        VionUtils.displayHintDialog(
            this,
            "Permissions are required",
            "For MP Player to play videos and songs, you need to grant STORAGE access permissions to it.\n\nready to do that? Please allow file STORAGE permissions to MP Player in the settings",
            "Go to settings"
        ){ _, _ ->
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            // A package-scheme URI with this app's package name makes the settings intent open
            // this app's details page.
            val uri: Uri = Uri.fromParts(
                "package",
                this.packageName,
                null
            )
            intent.data = uri
            // Request code 1 routes the user's return from settings into onActivityResult for the
            // re-check.
            startActivityForResult(intent, 1)
        }
    }
}
