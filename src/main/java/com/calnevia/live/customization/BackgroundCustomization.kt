package com.calnevia.live.customization

import com.calnevia.live.R

/**
 * Styling for the area outside the main view, with alpha defaulting to 56.
 */
data class BackgroundCustomization(
    var backgroundColor: Color = Color.ColorRes(R.color.outside_background_color),
    var backgroundAlpha: Int = 56
)
