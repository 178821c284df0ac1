/*
 * Uses the supplied comparator first. Only when it returns 0 are the two sizes ordered by area,
 * largest first, with the products computed as Long.
 */
package com.cyraro.cyraro

import android.util.Size

class ThenByAreaDescendingComparator<T : Size>(
    private val comparator: Comparator<T>
) : Comparator<T> {
    override fun compare(lhs: T, rhs: T): Int {
        val comparison = comparator.compare(lhs, rhs)
        return if (comparison != 0) {
            comparison
        } else {
            (rhs.width.toLong() * rhs.height)
                .compareTo(lhs.width.toLong() * lhs.height)
        }
    }
}
