/*
 * Orders ModelMusic items by name in descending order by passing swapped operands to
 * compareValues.
 */
package com.brideto.app.core

import com.brideto.app.core.models.ModelMusic
import java.util.Comparator

class MusicSortByDescendingName<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int = compareValues((second as ModelMusic).name, (first as ModelMusic).name)
}
