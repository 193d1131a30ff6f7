/*
 * Orders ModelMusic items by name in ascending order; each argument is cast to ModelMusic.
 */
package com.brideto.app.core

import com.brideto.app.core.models.ModelMusic
import java.util.Comparator

class MusicSortByName<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int = compareValues((first as ModelMusic).name, (second as ModelMusic).name)
}
