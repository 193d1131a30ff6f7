/*
 * Option holding a non-null name and an icon given as an Int.
 */
package com.brideto.app.core.models

class PlayListOption(var name: String, var icon: Int)
