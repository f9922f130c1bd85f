package com.zendebex.mdr.scanner

/**
 * Camera frames for the live scan, and how long a document must hold still before it is captured.
 */
internal object ResolutionConfig {
    /** Target analysis resolution, [width, height]. */
    val resolution = intArrayOf(1920, 1080)

    const val captureDelayMillis = 1000L
}
