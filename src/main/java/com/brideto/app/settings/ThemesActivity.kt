/*
 * Shows a list of themes the user can pick from and applies a pick. onCreate builds five entries,
 * marking an entry as selected when its value equals the stored theme, and hands them to
 * ThemesAdapter with this activity as the listener. A tap in the adapter calls onThemeSelected.
 * That method stores a new value through VionUtils, sets RESULT_OK for the caller and offers a
 * restart.
 */
package com.brideto.app.settings

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.Configs
import com.brideto.app.R
import com.brideto.app.ads.AdsUtils
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.ExitActivity
import com.brideto.app.core.MediaBaseActivity
import com.brideto.app.core.VionUtils

class ThemesActivity : MediaBaseActivity(), ThemeSelectedListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_themes)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        // Entries appear in the order they are added. isSelected is computed once here against the
        // stored theme, so at most one entry starts selected as long as the CONTRACT values
        // differ.
        val list = ArrayList<ModelTheme>(5)
        val myTheme = VionUtils.getTheme(this)

        // The first argument is only the displayed label and themeInt is the value that gets
        // stored. overlayColor becomes the label's text colour.
        list.add(
            ModelTheme(
                "Red",
                R.drawable.theme_system,
                CONTRACT.THEME_SYSTEM,
                myTheme == CONTRACT.THEME_SYSTEM,
                Color.GREEN
            )
        )
        list.add(
            ModelTheme(
                "Magenta",
                R.drawable.theme_magenta,
                CONTRACT.THEME_MAGENTA,
                myTheme == CONTRACT.THEME_MAGENTA,
                Color.WHITE
            )
        )
        list.add(
            ModelTheme(
                "Dark",
                R.drawable.theme_green,
                CONTRACT.THEME_GREEN,
                myTheme == CONTRACT.THEME_GREEN,
                Color.WHITE
            )
        )
        list.add(
            ModelTheme(
                "Purple",
                R.drawable.theme_purple,
                CONTRACT.THEME_PURPLE,
                myTheme == CONTRACT.THEME_PURPLE,
                Color.WHITE
            )
        )
        list.add(
            ModelTheme(
                "Sea",
                R.drawable.theme_sea,
                CONTRACT.THEME_SEA,
                myTheme == CONTRACT.THEME_SEA,
                Color.WHITE
            )
        )

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.adapter = ThemesAdapter(list, this)
    }

    // The up arrow closes the screen, as back does.
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onThemeSelected(theme: Int) {

        // The interstitial is requested on every tap, even a tap on the theme already in use,
        // because it runs before the comparison.
        AdsUtils.loadInterstitialAndShow(this, Configs.interstitialThemeChange)

        // Tapping the current theme again stores nothing, leaves the result unset and shows no
        // dialog.
        if (VionUtils.getTheme(this) == theme) {
            return
        } else {
            VionUtils.storeTheme(this@ThemesActivity, theme)
            // RESULT_OK is set only when the stored theme actually changed, so a caller that
            // started this screen for a result can tell.
            setResult(Activity.RESULT_OK)
            VionUtils.displayHintDialog(this@ThemesActivity,
                "Restart needed",
                "For the theme to take effect throughout the whole app, You may need to restart the app. If you do not, the theme will be partially applied now, and fully applied the next time you launch MP Player.",
                "Restart",
                DialogInterface.OnClickListener { _, _ ->
                    finish()
                    // Choosing Restart closes this screen before passing it to ExitActivity.exit.
                    // The new theme is already stored by this point.
                    ExitActivity.exit(this@ThemesActivity)
                })
        }

    }

}
