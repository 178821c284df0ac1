/*
 * Orders sizes by descending pixel area, computing each width-times-height product as Long.
 */
package com.cyraro.cyraro

import android.util.Size

class HighJpegSizeComparator<T : Size> : Comparator<T> {
    override fun compare(lhs: T, rhs: T): Int {
        return (rhs.width.toLong() * rhs.height)
            .compareTo(lhs.width.toLong() * lhs.height)
    }
}
