/*
 * Puts the size with the bigger area first; for example, 4000x3000 sorts before 1920x1080.
 */
package com.cyraro.cyraro

import android.util.Size

class MaximumJpegSizeComparator<T : Size> : Comparator<T> {
    override fun compare(lhs: T, rhs: T): Int {
        return (rhs.width.toLong() * rhs.height)
            .compareTo(lhs.width.toLong() * lhs.height)
    }
}
