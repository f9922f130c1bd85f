/*
 * Groups styling settings for an anti-scam message: text, background, corner radius and flash
 * color.
 */
package com.calnevia.live.customization

import com.calnevia.live.R

/**
 * Only textMessage is read-only; all other fields can be reassigned after construction.
 */
data class AntiScamCustomization(
    val textMessage: String? = null,
    var textFont: Int? = null,
    var textSize: Int? = null,
    var textColor: Color = Color.ColorRes(R.color.text_color),
    var textAlpha: Int? = 100,
    var textStyle: Int? = null,
    var backgroundColor: Color = Color.ColorRes(R.color.color_surface),
    var backgroundOpacity: Int = 100,
    var cornerRadius: Int = 20,
    var flashColor: Color = Color.ColorRes(R.color.flash_color)
)
