/*
 * Orders ModelMusic items by duration, shortest first, comparing the first item against the second
 * through compareValues.
 */
package com.brideto.app.core

import com.brideto.app.core.models.ModelMusic
import java.util.Comparator

class MusicSortByDuration<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int = compareValues((first as ModelMusic).duration, (second as ModelMusic).duration)
}
