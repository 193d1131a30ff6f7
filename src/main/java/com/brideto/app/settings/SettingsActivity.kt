/*
 * onCreate inflates the screen, makes the toolbar the action bar and adds SettingsFragment, whose
 * preferences come from settings_preferences. The fragment starts ThemesActivity through the
 * activity with THEMES_REQUEST. The result therefore arrives in this activity's onActivityResult,
 * which passes RESULT_OK on by setting its own result. The bottom navigation listener is set again
 * on each onResume.
 */
package com.brideto.app.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.brideto.app.R
import com.brideto.app.core.LaunchUtils
import com.brideto.app.core.MediaBaseActivity
import com.brideto.app.core.VionUtils
import com.brideto.app.inAppBilling.ActivateActivity
import com.brideto.app.privateFolder.PrivateFolderSettings

/**
 * The settings screen (bottom bar item 3): opens themes, activation and the private folder
 * settings, and stores autoscan and the player preferences (resume, brightness, orientation).
 * Answers RESULT_OK when ThemesActivity does, so that the screen that opened it recreates.
 */
class SettingsActivity : MediaBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Only on a fresh start: after recreation the fragment manager restores the existing
        // fragment, and a new replace would discard it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.settings_container, SettingsFragment())
                .commit()
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebinds the navigation each time the screen returns to the front.
        LaunchUtils.setSpaceNavListener(this, findViewById(R.id.space_nav))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // super lets MediaBaseActivity handle its own request codes first.
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == THEMES_REQUEST && resultCode == Activity.RESULT_OK) {
            // Only RESULT_OK from the themes request is forwarded. In any other case the result
            // stays whatever was set before, which is RESULT_CANCELED by default.
            setResult(Activity.RESULT_OK)
        }
    }

    class SettingsFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.settings_preferences, rootKey)

            findPreference<Preference>("themes")?.setOnPreferenceClickListener {
                // Started on the activity, not the fragment, so the request code reaches
                // SettingsActivity.onActivityResult unchanged instead of being rewritten for
                // fragment routing.
                requireActivity().startActivityForResult(
                    Intent(requireActivity(), ThemesActivity::class.java), THEMES_REQUEST)
                // Returning true marks the click as handled.
                true
            }
            findPreference<Preference>("activation")?.setOnPreferenceClickListener {
                ActivateActivity.start(requireActivity())
                true
            }
            findPreference<Preference>("private_folder_settings")?.setOnPreferenceClickListener {
                startActivity(Intent(requireActivity(), PrivateFolderSettings::class.java))
                true
            }
            // Autoscan lives in VionUtils' preferences, which the splash reads.
            findPreference<SwitchPreferenceCompat>("autoscan")?.apply {
                // The switch is loaded from VionUtils each time the preferences are created,
                // overriding whatever state the preference itself holds.
                isChecked = VionUtils.getAutoscan(requireContext())
                setOnPreferenceChangeListener { _, newValue ->
                    VionUtils.storeAutoscan(requireContext(), newValue as Boolean)
                    // Returning true accepts the change, so the switch shows newValue.
                    true
                }
            }
        }
    }

    companion object {
        /**
         * Must differ from the request codes MediaBaseActivity handles, because both read the same
         * onActivityResult.
         */
        const val THEMES_REQUEST = 45
    }
}
