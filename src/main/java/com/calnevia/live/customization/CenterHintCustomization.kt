/*
 * Groups styling for a centered hint: text appearance, vertical position, and a rounded background
 * with its own opacity.
 */
package com.calnevia.live.customization

import com.calnevia.live.R

/**
 * textStyle is a plain style resource id, not a Color.
 */
data class CenterHintCustomization(
    var textFont: Int? = null,
    var textFontStyle: Int? = null,
    var textColor: Color = Color.ColorRes(R.color.white),
    var textSize: Int? = null,
    var verticalPosition: Int? = null,
    var textStyle: Int = R.style.Sdk_Text_Primary,
    var backgroundColor: Color = Color.ColorRes(R.color.center_hint_background_color),
    var backgroundOpacity: Int = 56,
    var backgroundCornerRadius: Int = 14,
    var textAlpha : Int? = null
)
