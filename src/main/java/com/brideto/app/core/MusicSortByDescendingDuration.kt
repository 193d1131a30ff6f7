/*
 * Orders ModelMusic items longest first by comparing the second item's duration against the
 * first's.
 */
package com.brideto.app.core

import com.brideto.app.core.models.ModelMusic
import java.util.Comparator

class MusicSortByDescendingDuration<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int = compareValues((second as ModelMusic).duration, (first as ModelMusic).duration)
}
