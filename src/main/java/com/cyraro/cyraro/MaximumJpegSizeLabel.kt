/*
 * Renders a size as "WxH" text, e.g. 1920 by 1080 gives "1920x1080".
 */
package com.cyraro.cyraro

import android.util.Size

val Size.maximumJpegSizeLabel: String
    get() = "${width}x${height}"
