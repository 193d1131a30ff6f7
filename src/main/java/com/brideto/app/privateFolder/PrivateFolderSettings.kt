/*
 * Lets the user change an existing passcode and toggle fingerprint login for the private folder.
 * The change handler requires all three fields and checks the entered old passcode against the
 * stored one before it looks at the new pair. On success it saves the new value through VionUtils
 * and clears the fields, while this screen stays open. The switch is loaded from the stored
 * preference and writes each change straight back.
 */
package com.brideto.app.privateFolder

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Switch

import com.brideto.app.R
import com.brideto.app.core.MediaBaseActivity
import com.brideto.app.core.VionUtils

class PrivateFolderSettings : MediaBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_private_folder_settings)

        val btnConfirm = findViewById<Button>(R.id.btn_change_passcode)
        btnConfirm.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                if (TextUtils.isEmpty(findViewById<EditText>(R.id.edit_old_passcode).text) || TextUtils.isEmpty(findViewById<EditText>(R.id.edit_new_passcode).text) || TextUtils.isEmpty(findViewById<EditText>(R.id.edit_confirm_passcode).text)) {
                    VionUtils.showToast(this@PrivateFolderSettings, R.string.all_required)
                    return
                }

                // A wrong old passcode is reported first and stops the handler, so errors on the
                // new pair appear only once the old one is right; 0 is refused as a new passcode,
                // as when adding one.
                var oldPasscode = VionUtils.getPasscode(this@PrivateFolderSettings)
                var oldPasscodeEntered = Integer.parseInt(findViewById<EditText>(R.id.edit_old_passcode).text.toString())
                var newPasscode = Integer.parseInt(findViewById<EditText>(R.id.edit_new_passcode).text.toString())
                var confirmPasscode = Integer.parseInt(findViewById<EditText>(R.id.edit_confirm_passcode).text.toString())
                if (oldPasscode != oldPasscodeEntered) {
                    findViewById<EditText>(R.id.edit_old_passcode).error = getString(R.string.title_error)
                    return
                }
                else if (newPasscode != confirmPasscode || newPasscode == 0) {
                    findViewById<EditText>(R.id.edit_confirm_passcode).error = getString(R.string.title_error)
                    return
                }

                VionUtils.storePasscode(this@PrivateFolderSettings, newPasscode)

                VionUtils.showToast(this@PrivateFolderSettings, R.string.success)

                // The fields are cleared after saving because the screen stays open, so a further
                // change starts from blank fields.
                findViewById<EditText>(R.id.edit_old_passcode).text.clear()
                findViewById<EditText>(R.id.edit_new_passcode).text.clear()
                findViewById<EditText>(R.id.edit_confirm_passcode).text.clear()
            }
        })

        val cb = findViewById<Switch>(R.id.sw_fingerprint)
        cb.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                VionUtils.storeFingerPrintLogin(this@PrivateFolderSettings, isChecked)
            }
        })
        // This is set after the listener is attached, so if it changes the switch state, the
        // listener fires and stores back the value that was just read.
        cb.isChecked = VionUtils.getFingerPrintLogin(this)
    }
}
