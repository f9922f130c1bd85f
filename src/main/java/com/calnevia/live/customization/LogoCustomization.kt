/*
 * Data holder for a logo: an optional bitmap, a tint defaulting to black, and a size.
 */
package com.calnevia.live.customization

import android.graphics.Bitmap
import android.util.Size
import com.calnevia.live.R

data class LogoCustomization(
    val logoIcon: Bitmap?,
    val logoTint: Color = Color.ColorRes(R.color.black),
    val size: Size
)
