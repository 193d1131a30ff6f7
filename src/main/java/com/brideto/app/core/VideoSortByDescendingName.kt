/*
 * Orders ModelGenericFile items by name in descending order by passing swapped operands to
 * compareValues.
 */
package com.brideto.app.core

import com.brideto.app.core.models.ModelGenericFile
import java.util.Comparator

class VideoSortByDescendingName<T> : Comparator<T> {

    override fun compare(first: T, second: T): Int = compareValues((second as ModelGenericFile).name, (first as ModelGenericFile).name)
}
