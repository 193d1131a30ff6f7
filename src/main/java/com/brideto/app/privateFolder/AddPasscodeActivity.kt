/*
 * Lets the user set the first passcode for the private folder: both fields must be filled and must
 * parse to the same nonzero integer, and then the value is saved through VionUtils and the screen
 * closes. The switch stores the fingerprint-login preference on every toggle, separately from the
 * passcode button.
 */
package com.brideto.app.privateFolder

import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import android.widget.Switch

import com.google.android.material.textfield.TextInputEditText
import com.brideto.app.R
import com.brideto.app.core.MediaBaseActivity
import com.brideto.app.core.VionUtils

class AddPasscodeActivity : MediaBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_passcode)

        val btnChange = findViewById<Button>(R.id.btn_change_passcode)
        btnChange.setOnClickListener {
            // Emptiness is checked before parsing so parseInt never sees an empty string; the
            // handler then returns without saving anything.
            if (TextUtils.isEmpty(findViewById<TextInputEditText>(R.id.edit_new_passcode).text) || TextUtils.isEmpty(findViewById<TextInputEditText>(R.id.edit_confirm_passcode).text)) {
                VionUtils.showToast(this, R.string.all_required)
                return@setOnClickListener
            }

            // The comparison is numeric, so leading zeros are dropped: "0123" and "123" match and
            // store 123, while "000" parses to 0 and is rejected below.
            val newPasscode = Integer.parseInt(findViewById<TextInputEditText>(R.id.edit_new_passcode).text.toString())
            val confirmPasscode = Integer.parseInt(findViewById<TextInputEditText>(R.id.edit_confirm_passcode).text.toString())
            // 0 is stored for "no passcode", so it cannot be one.
            if (newPasscode != confirmPasscode || newPasscode == 0) {
                findViewById<TextInputEditText>(R.id.edit_confirm_passcode).error = getString(R.string.title_error)
                return@setOnClickListener
            }

            VionUtils.storePasscode(this, newPasscode)

            VionUtils.showToast(this, R.string.success)
            finish()
        }

        val cb = findViewById<Switch>(R.id.sw_fingerprint)
        cb.setOnCheckedChangeListener { buttonView, isChecked ->
            VionUtils.storeFingerPrintLogin(this, isChecked)
        }
    }
}
