package com.brideto.app.core.models

import androidx.fragment.app.Fragment

/**
 * A page of a tab pager shown by its title.
 */
class ModelViewPager(var title: String?, var fragment: Fragment)
