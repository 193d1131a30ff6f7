/*
 * Orders ModelMusic items by size, smallest first, casting both arguments to ModelMusic.
 */
package com.brideto.app.core

import com.brideto.app.core.models.ModelMusic
import java.util.Comparator

class MusicSortBySize<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int = compareValues((first as ModelMusic).size, (second as ModelMusic).size)
}
