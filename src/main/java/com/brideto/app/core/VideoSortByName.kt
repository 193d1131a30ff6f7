/*
 * Orders ModelGenericFile items by name in ascending order; each argument is cast to
 * ModelGenericFile.
 */
package com.brideto.app.core

import com.brideto.app.core.models.ModelGenericFile
import java.util.Comparator

class VideoSortByName<T> : Comparator<T> {

    override fun compare(first: T, second: T): Int = compareValues((first as ModelGenericFile).name, (second as ModelGenericFile).name)
}
