/*
 * Builds the "widthxheight" label, so 640 by 480 yields "640x480".
 */
package com.cyraro.cyraro

import android.util.Size

val Size.regularJpegSizeLabel: String
    get() = "${width}x${height}"
