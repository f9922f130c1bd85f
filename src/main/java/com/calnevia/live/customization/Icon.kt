/*
 * Describes an icon as either a raw animation resource or a drawable, each with an orientation and
 * a size.
 */
package com.calnevia.live.customization

import android.graphics.drawable.Drawable
import android.util.Size
import androidx.annotation.RawRes

/**
 * AnimatedIcon and DrawableIcon forward their own size and orientation here, so _size and
 * _orientation hold the same values.
 */
sealed class Icon(
    val _size: Size,
    val _orientation: Orientation
) {
    data class AnimatedIcon(
        @RawRes val animationRes: Int,
        val orientation: Orientation = Orientation.TOP,
        val size: Size = Size(24, 24)
    ) : Icon(
        size, orientation
    )

    data class DrawableIcon(
        val icon: Drawable,
        val shadow: Int,
        val orientation: Orientation = Orientation.TOP,
        val size: Size = Size(24, 24)

    ) : Icon(size, orientation)
}
