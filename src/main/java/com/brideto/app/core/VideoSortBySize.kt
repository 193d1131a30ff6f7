/*
 * Orders ModelGenericFile items by size, smallest first, by comparing both cast arguments with
 * compareValues.
 */
package com.brideto.app.core

import com.brideto.app.core.models.ModelGenericFile
import java.util.Comparator

class VideoSortBySize<T> : Comparator<T> {

    override fun compare(first: T, second: T): Int = compareValues((first as ModelGenericFile).size, (second as ModelGenericFile).size)
}
