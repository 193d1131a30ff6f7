package com.brideto.app.core.models

import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment

/**
 * A page of a tab pager, shown by its title or (MusicActivity's pages, as ModelFrag) by its icon.
 */
class ModelViewPager(var title: String?, var fragment: Fragment) {
    @DrawableRes
    var icon: Int = 0

    constructor(title: String?, @DrawableRes icon: Int, fragment: Fragment) : this(title, fragment) {
        this.icon = icon
    }
}

typealias ModelFrag = ModelViewPager
