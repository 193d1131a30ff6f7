/*
 * Orders ModelGenericFile items largest first; any element that is not a ModelGenericFile fails
 * the cast with ClassCastException.
 */
package com.brideto.app.core

import com.brideto.app.core.models.ModelGenericFile
import java.util.Comparator

class VideoSortByDescendingSize<T> : Comparator<T> {

    override fun compare(first: T, second: T): Int =
        compareValues((second as ModelGenericFile).size, (first as ModelGenericFile).size)
}
