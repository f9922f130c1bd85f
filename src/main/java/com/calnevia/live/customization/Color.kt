/*
 * Models a color given as an int, a resource id or a hex string, and resolves any of them to an
 * ARGB int with its alpha replaced, or to a hex string.
 */
package com.calnevia.live.customization

import android.content.Context
import androidx.core.graphics.ColorUtils

sealed class Color {

    data class ColorInt(val colorInt: Int) : Color()
    data class ColorRes(val colorRes: Int) : Color()
    data class ColorHex(val colorHex: String) : Color()

    // alpha is a percentage (0..100), scaled to the 0..255 channel range
    fun getColor(context: Context, alpha: Int? = null): Int {
        /**
         * Any alpha already in the resolved value is overwritten; an alpha of 50 gives 127, and
         * null means full opacity.
         */
        return ColorUtils.setAlphaComponent(
            when (this) {
                is ColorInt -> colorInt
                is ColorRes -> context.resources.getColor(colorRes)
                is ColorHex -> android.graphics.Color.parseColor(colorHex)
            }, ((alpha ?: 100) * 2.55f).toInt()
        )
    }

    /**
     * A ColorHex string comes back as given; other kinds lose alpha through the mask, so
     * 0x8000FF00 yields "#00FF00".
     */
    fun getHex(context: Context): String {
        return when (this) {
            is ColorHex -> colorHex
            else -> String.format("#%06X", 0xFFFFFF and getColor(context))
        }
    }

}
