/*
 * Callback through which the theme list reports the value of a tapped theme.
 */
package com.brideto.app.settings

interface ThemeSelectedListener {

    fun onThemeSelected(theme: Int)

}
