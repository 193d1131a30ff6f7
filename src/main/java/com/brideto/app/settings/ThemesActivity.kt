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
import com.brideto.app.core.ExitActivity
import com.brideto.app.core.MediaBaseActivity
import com.brideto.app.core.VionUtils

class ThemesActivity : MediaBaseActivity(), ThemeSelectedListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_themes)

        val toolbar = findViewById<Toolbar>(com.brideto.app.R.id.toolbar)
        setSupportActionBar(toolbar)

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        // Each row's themeInt is the value VionUtils stores for that theme. isSelected is true
        // only for the row matching the saved value, so at most one row starts checked.
        val list = ArrayList<ModelTheme>(5)
        val myTheme = VionUtils.getTheme(this)

        list.add(
            ModelTheme(
                "Red",
                R.drawable.theme_system,
                1,
                myTheme == 1,
                Color.GREEN
            )
        )
        list.add(
            ModelTheme(
                "Magenta",
                R.drawable.theme_magenta,
                2,
                myTheme == 2,
                Color.WHITE
            )
        )
        list.add(
            ModelTheme(
                "Dark",
                R.drawable.theme_green,
                3,
                myTheme == 3,
                Color.WHITE
            )
        )
        list.add(
            ModelTheme(
                "Purple",
                R.drawable.theme_purple,
                4,
                myTheme == 4,
                Color.WHITE
            )
        )
        list.add(
            ModelTheme(
                "Sea",
                R.drawable.theme_sea,
                5,
                myTheme == 5,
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

        AdsUtils.loadInterstitialAndShow(this, Configs.interstitialThemeChange)

        // Tapping the theme that is already saved stores nothing and shows no dialog, though the
        // adapter still re-checks that row.
        if (VionUtils.getTheme(this) == theme) {
            return
        } else {
            VionUtils.storeTheme(this@ThemesActivity, theme)
            // RESULT_OK tells the caller that the stored theme changed.
            setResult(Activity.RESULT_OK)
            VionUtils.displayHintDialog(this@ThemesActivity,
                "Restart needed",
                "For the theme to take effect throughout the whole app, You may need to restart the app. If you do not, the theme will be partially applied now, and fully applied the next time you launch MP Player.",
                "Restart",
                DialogInterface.OnClickListener { _, _ ->
                    finish()
                    // Runs only when Restart is tapped. Otherwise the new theme stays partially
                    // applied until the next launch.
                    ExitActivity.exit(this@ThemesActivity)
                })
        }

    }

}
