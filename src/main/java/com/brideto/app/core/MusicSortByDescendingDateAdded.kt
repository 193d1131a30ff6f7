/*
 * Orders ModelMusic items newest first by swapping the operands that compareValues receives on
 * dateAdded.
 */
package com.brideto.app.core

import com.brideto.app.core.models.ModelMusic
import java.util.Comparator

class MusicSortByDescendingDateAdded<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int = compareValues((second as ModelMusic).dateAdded, (first as ModelMusic).dateAdded)
}
