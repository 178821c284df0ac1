/*
 * Formats a size as width, x, height; 4000 by 3000 gives "4000x3000".
 */
package com.cyraro.cyraro

import android.util.Size

val Size.highJpegSizeLabel: String
    get() = "${width}x${height}"
