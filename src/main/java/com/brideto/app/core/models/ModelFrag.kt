package com.brideto.app.core.models

import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment

/**
 * A page of a tab pager shown by its icon.
 */
class ModelFrag(var title: String?, @DrawableRes var icon: Int, var fragment: Fragment)
