/*
 * Holds mutable hint animation settings: gradient color and opacity, icon size, and whether to
 * hide it.
 */
package com.calnevia.live.customization

import com.calnevia.live.R

data class HintAnimation(
    var hintGradientColor: Color = Color.ColorRes(R.color.primary_color),
    var hintGradientOpacity: Int? = 100,
    var animationIconSize: Int = 80,
    var hideAnimation: Boolean = false
)
