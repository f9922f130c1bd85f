package com.calnevia.live.customization

import com.calnevia.live.R

/**
 * Internal-only styling for the area outside the main view, with alpha defaulting to 56.
 */
internal data class BackgroundCustomization(
    var backgroundColor: Color = Color.ColorRes(R.color.outside_background_color),
    var backgroundAlpha: Int = 56
)
