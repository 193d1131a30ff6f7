/*
 * Guards entry to PrivateFolderActivity. If no passcode is stored, it hands off to
 * AddPasscodeActivity; otherwise it unlocks when the typed passcode matches or a biometric prompt
 * succeeds. Three paths open the folder: the per-keystroke check in the text watcher, the
 * authenticate handler and the biometric success callback. Each one starts PrivateFolderActivity
 * and finishes this activity, so it is no longer on the back stack. Biometrics are offered only
 * when the stored fingerprint-login preference is on.
 */
package com.brideto.app.privateFolder

import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View

import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat

import com.google.android.material.textfield.TextInputEditText
import com.brideto.app.R
import com.brideto.app.core.MediaBaseActivity
import com.brideto.app.core.VionUtils

import java.util.concurrent.Executor

class PrivateAuthenticateActivity : MediaBaseActivity() {
    private lateinit var executor : Executor
    private lateinit var biometricPrompt : BiometricPrompt
    private lateinit var promptInfo : BiometricPrompt.PromptInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_private_authenticate)

        var passcode = VionUtils.getPasscode(this)
        if (passcode == 0) {
            // If no passcode added
            startActivity(Intent(this, AddPasscodeActivity::class.java))
            // Returning right after finish() stops onCreate from attaching the watcher or
            // prompting biometrics on an activity that is already closing.
            finish()
            return
        }

        findViewById<TextInputEditText>(R.id.edit_passcode).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                if (TextUtils.isEmpty(findViewById<TextInputEditText>(R.id.edit_passcode).text)) {
                    return
                }
                // This runs on every edit, so the folder opens as soon as the text equals the
                // stored value, with no button press; with 123 stored, typing 1, then 12, then 123
                // unlocks on the third character.
                var passcode = Integer.parseInt(findViewById<TextInputEditText>(R.id.edit_passcode).text.toString())
                if (passcode == VionUtils.getPasscode(this@PrivateAuthenticateActivity)) {
                    startActivity(Intent(this@PrivateAuthenticateActivity, PrivateFolderActivity::class.java))
                    finish()
                }
            }

            override fun afterTextChanged(p0: Editable?) {

            }

        })

        var fingerPrintLogin = VionUtils.getFingerPrintLogin(this)

        // On Q and later the platform BiometricManager is asked first: only BIOMETRIC_SUCCESS
        // shows the prompt, the two hardware errors are logged, and any other result does nothing.
        // Below Q the prompt is shown without that check.
        if (fingerPrintLogin && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            var biometricManager = getSystemService(BIOMETRIC_SERVICE) as BiometricManager
            when (biometricManager.canAuthenticate()) {
                BiometricManager.BIOMETRIC_SUCCESS -> {
                    if (fingerPrintLogin) promptBiometric()
                }
                BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> Log.e("MY_APP_TAG", "No biometric features available on this device.")
                BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> Log.e("MY_APP_TAG", "Biometric features are currently unavailable.")
            }
        }
        else if (fingerPrintLogin) promptBiometric()
    }

    private fun promptBiometric() {
        // Any exception thrown while building or showing the prompt is swallowed, which leaves
        // passcode entry as the way in. Since no error callback is overridden, the passcode button
        // on the prompt just dismisses it.
        try {
            executor = ContextCompat.getMainExecutor(this)
            biometricPrompt = BiometricPrompt(this, executor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    startActivity(Intent(this@PrivateAuthenticateActivity, PrivateFolderActivity::class.java))
                    finish()
                }
            })

            promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setTitle(getString(R.string.open_with_finger))
                    .setNegativeButtonText(getString(R.string.use_passcode))
                    .build()
            biometricPrompt.authenticate(promptInfo)
        } catch (_: Throwable) {}
    }

    /**
     * An explicit check of the typed passcode; unlike the text watcher, it shows a toast on a
     * mismatch. The View parameter is not read.
     */
    fun authenticate(view: View) {
        if (TextUtils.isEmpty(findViewById<TextInputEditText>(R.id.edit_passcode).text)) {
            return
        }
        var passcode = Integer.parseInt(findViewById<TextInputEditText>(R.id.edit_passcode).text.toString())
        if (passcode == VionUtils.getPasscode(this)) {
            startActivity(Intent(this, PrivateFolderActivity::class.java))
            finish()
        }
        else {
            VionUtils.showToast(this, "Wrong passcode")
        }
    }
}
