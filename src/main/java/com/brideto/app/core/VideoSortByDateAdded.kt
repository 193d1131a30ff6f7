/*
 * Orders ModelGenericFile items by dateAdded, oldest first; compareValues places null values
 * before non-null ones.
 */
package com.brideto.app.core

import com.brideto.app.core.models.ModelGenericFile
import java.util.Comparator

class VideoSortByDateAdded<T> : Comparator<T> {

    override fun compare(first: T, second: T): Int = compareValues((first as ModelGenericFile).dateAdded, (second as ModelGenericFile).dateAdded)
}
