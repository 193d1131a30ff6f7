/*
 * Orders ModelMusic items by dateAdded, oldest first; compareValues ranks null values before
 * non-null ones.
 */
package com.brideto.app.core

import com.brideto.app.core.models.ModelMusic
import java.util.Comparator

class MusicSortByDateAdded<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int = compareValues((first as ModelMusic).dateAdded, (second as ModelMusic).dateAdded)
}
