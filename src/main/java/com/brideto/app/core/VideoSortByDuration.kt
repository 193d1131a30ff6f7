/*
 * Orders ModelGenericFile items by duration, shortest first, comparing the first item against the
 * second.
 */
package com.brideto.app.core

import com.brideto.app.core.models.ModelGenericFile
import java.util.Comparator

class VideoSortByDuration<T> : Comparator<T> {

    override fun compare(first: T, second: T): Int = compareValues((first as ModelGenericFile).duration, (second as ModelGenericFile).duration)
}
