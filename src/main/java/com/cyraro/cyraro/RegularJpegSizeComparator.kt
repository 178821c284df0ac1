/*
 * Sorts sizes largest area first, multiplying as Long so large products cannot overflow Int.
 */
package com.cyraro.cyraro

import android.util.Size

class RegularJpegSizeComparator<T : Size> : Comparator<T> {
    override fun compare(lhs: T, rhs: T): Int {
        return (rhs.width.toLong() * rhs.height)
            .compareTo(lhs.width.toLong() * lhs.height)
    }
}
