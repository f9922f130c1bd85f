/*
 * Holds the settings for a toolbar's close button, title and background in one mutable value, with
 * defaults drawn from app resource ids and colors wrapped in Color.ColorRes.
 */
package com.calnevia.live.customization

import com.calnevia.live.R

/**
 * As a data class, its equals, hashCode and copy cover all twelve properties, and since each is a
 * var, a shared instance can be changed after it is created.
 */
data class ToolbarCustomization(
    var closeButtonIcon: Int? = R.drawable.ic_default_close,
    var closeButtonColor: Color = Color.ColorRes(R.color.icons_color),
    var titleText: String? = "Liveness",
    var titleFont: Int? = null,
    var titleSize: Int? = null,
    var titleFontStyle: Int? = null,
    var titleColor: Color = Color.ColorRes(R.color.text_color),
    var titleAlpha: Int? = null,
    var isTitleCentered : Boolean = true,
    var titleStyle: Int? = R.style.Sdk_Text_Primary,
    var backgroundColor: Color = Color.ColorRes(R.color.color_surface),
    var backgroundAlpha: Int = 0
)
