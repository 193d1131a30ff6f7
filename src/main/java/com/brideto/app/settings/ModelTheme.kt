/*
 * Holds one theme entry for the picker list, with a selected flag that the list changes when a row
 * is tapped.
 */
package com.brideto.app.settings

data class ModelTheme(
    val themeName: String,
    val themeBackground: Int,
    val themeInt: Int,
    var isSelected: Boolean,
    val overlayColor: Int
)
