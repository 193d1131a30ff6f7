/*
 * Orders ModelGenericFile items longest first by passing the second item's duration to
 * compareValues as its first operand.
 */
package com.brideto.app.core

import com.brideto.app.core.models.ModelGenericFile
import java.util.Comparator

class VideoSortByDescendingDuration<T> : Comparator<T> {

    override fun compare(first: T, second: T): Int =
        compareValues((second as ModelGenericFile).duration, (first as ModelGenericFile).duration)
}
