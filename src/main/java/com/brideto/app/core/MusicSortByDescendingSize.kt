/*
 * Orders ModelMusic items largest first; any element that is not a ModelMusic throws
 * ClassCastException.
 */
package com.brideto.app.core

import com.brideto.app.core.models.ModelMusic
import java.util.Comparator

class MusicSortByDescendingSize<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int = compareValues((second as ModelMusic).size, (first as ModelMusic).size)
}
