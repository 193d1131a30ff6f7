/*
 * Orders ModelGenericFile items newest first by comparing the second item's dateAdded against the
 * first's, which reverses ascending order.
 */
package com.brideto.app.core

import com.brideto.app.core.models.ModelGenericFile
import java.util.Comparator

class VideoSortByDescendingDateAdded<T> : Comparator<T> {

    override fun compare(first: T, second: T): Int =
        compareValues((second as ModelGenericFile).dateAdded, (first as ModelGenericFile).dateAdded)
}
