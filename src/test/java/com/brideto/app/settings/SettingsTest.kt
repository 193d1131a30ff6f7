/*
 * Drives the settings screen as the tab screens open it, checking that each row starts its screen
 * or stores its preference, that picking a theme passes results back until the opener is
 * recreated, and that activation reacts to billing results. openSettings reads the request
 * LaunchUtils made and builds SettingsActivity from that intent; rowOf lays out the preference
 * list so a row can be clicked by key. The theme test hands results along by hand from
 * ThemesActivity to SettingsActivity to the opener.
 */
package com.brideto.app.settings

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.brideto.app.R
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.LaunchUtils
import com.brideto.app.core.VionUtils
import com.brideto.app.inAppBilling.ActivateActivity
import com.brideto.app.privateFolder.PrivateFolderSettings
import com.brideto.app.tabPlaylists.PlaylistsActivity
import com.brideto.app.tabVideo.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Settings, themes and activation, reached as the bottom bar reaches them. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * A getter, so each read fetches the application context of the running test.
     */
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Runs every task already due on the main looper without advancing its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Settings as LaunchUtils.launchSettings starts it from a tab screen. */
    private fun openSettings(opener: Activity): ActivityController<SettingsActivity> {
        LaunchUtils.launchSettings(opener)
        val started = shadowOf(opener).nextStartedActivityForResult
        // The request code is how the opener later recognises that settings returned.
        assertEquals(CONTRACT.THEME_CHANGE_REQUEST, started.requestCode)
        return Robolectric.buildActivity(SettingsActivity::class.java, started.intent).setup()
    }

    private fun rowOf(settings: SettingsActivity, key: String): View {
        // The preference fragment sits in settings_container; its list is measured and laid out at
        // 1000x3000 so enough rows get view holders.
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.settings_container) as PreferenceFragmentCompat
        val list: RecyclerView = fragment.listView
        list.measure(1000, 3000)
        list.layout(0, 0, 1000, 3000)
        // The adapter position is taken as the preference's index in the screen, which holds while
        // the screen is flat; first throws if no preference has the key.
        val position = (0 until fragment.preferenceScreen.preferenceCount)
            .first { fragment.preferenceScreen.getPreference(it).key == key }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun host() = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun eachPartOpensItsScreen() {
        val settings = openSettings(host()).get()
        val expected = mapOf("themes" to ThemesActivity::class.java, "activation" to ActivateActivity::class.java,
            "private_folder_settings" to PrivateFolderSettings::class.java)
        for ((key, screen) in expected) {
            rowOf(settings, key).performClick()
            // Each click starts one screen and nextStartedActivity consumes it, so every key is
            // matched to its own start.
            assertEquals(screen.name, shadowOf(settings).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun eachPreferenceIsStored() {
        val settings = openSettings(host()).get()
        val defaults = PreferenceManager.getDefaultSharedPreferences(context)
        // Autoscan starts on, so one click must store off; resume and brightness are read with a
        // default of true, so false proves a write.
        assertTrue(VionUtils.getAutoscan(context))
        rowOf(settings, "autoscan").performClick()
        assertFalse(VionUtils.getAutoscan(context))
        rowOf(settings, settings.getString(R.string.key_resume)).performClick()
        assertFalse(defaults.getBoolean(settings.getString(R.string.key_resume), true))
        rowOf(settings, settings.getString(R.string.key_brightness)).performClick()
        assertFalse(defaults.getBoolean(settings.getString(R.string.key_brightness), true))

        rowOf(settings, settings.getString(R.string.key_orientation)).performClick()
        idle()
        val dialog = settings.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        (dialog.dialog as AlertDialog).listView.performItemClick(null, 3, 3)
        idle()
        assertEquals("portrait", defaults.getString(settings.getString(R.string.key_orientation), null))
    }

    @Test
    fun themeChangeRecreatesTheOpener() {
        // A real tab screen opens settings here so its own handling of the returned result is
        // exercised.
        val opener = Robolectric.buildActivity(PlaylistsActivity::class.java).setup()
        val settings = openSettings(opener.get())
        rowOf(settings.get(), "themes").performClick()
        val themesRequest = shadowOf(settings.get()).nextStartedActivityForResult

        val themes = Robolectric.buildActivity(ThemesActivity::class.java, themesRequest.intent).setup().get()
        val list = themes.findViewById<RecyclerView>(R.id.recycler_view)
        list.measure(1000, 3000)
        list.layout(0, 0, 1000, 3000)
        // Picking position 1 must store the magenta theme and set RESULT_OK at once.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(CONTRACT.THEME_MAGENTA, VionUtils.getTheme(context))
        assertEquals(Activity.RESULT_OK, shadowOf(themes).resultCode)

        // Settings passes the themes result on as its own RESULT_OK.
        shadowOf(settings.get()).receiveResult(themesRequest.intent, Activity.RESULT_OK, null)
        assertEquals(Activity.RESULT_OK, shadowOf(settings.get()).resultCode)

        val before = opener.get()
        // The opener receives the settings result; after idle its controller holds a new instance,
        // showing the screen was recreated.
        shadowOf(before).receiveResult(Intent(before, SettingsActivity::class.java), Activity.RESULT_OK, null)
        idle()
        assertNotSame(before, opener.get())
        // The recreated screen wears the stored theme.
        val primary = TypedValue().also { opener.get().theme.resolveAttribute(R.attr.colorPrimary, it, true) }
        // colorPrimary resolved on the new instance must equal magentaPrimary.
        assertEquals(opener.get().getColor(R.color.magentaPrimary), primary.data)
    }

    @Test
    fun activationAnswersUnpaidAndStaysUsable() {
        val activate = Robolectric.buildActivity(ActivateActivity::class.java).setup().get()
        // Idle lets the billing setup callbacks run; with no purchase the yearly flag stays off
        // and the hint starts with "Not activated".
        idle()
        assertFalse(Prefs.getActivationYearly(activate))
        assertTrue(activate.findViewById<TextView>(R.id.tv_hint_activate).text.startsWith("Not activated"))
        val buy = activate.findViewById<Button>(R.id.btn_yearly)
        buy.performClick()
        idle()
        // A purchase attempt with no paid result leaves the buy button visible and activation off.
        assertEquals(View.VISIBLE, buy.visibility)
        assertFalse(Prefs.getActivationYearly(activate))
    }

    @Test
    fun paidPurchaseTurnsOnPremium() {
        val controller = Robolectric.buildActivity(ActivateActivity::class.java).setup()
        val activate = controller.get()
        // Test code alone stands in for the store's answer.
        val purchase = Purchase("""{"productId":"com.brideto.app.premium","purchaseState":0,"acknowledged":true,"purchaseToken":"t"}""", "sig")
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        // The purchase listener is called directly with an OK result and one purchase, which must
        // turn on the yearly flag.
        activate.onPurchasesUpdated(ok, mutableListOf(purchase))
        assertTrue(Prefs.getActivationYearly(activate))
        // Pausing and resuming re-runs the resume path, which must now show the "No Ads" promotion
        // and hide the buy button.
        controller.pause().resume()
        assertTrue(activate.findViewById<TextView>(R.id.tv_promotion).text.contains("No Ads"))
        assertEquals(View.GONE, activate.findViewById<Button>(R.id.btn_yearly).visibility)
    }
}
