/*
 * Holds frame visualization settings: an on/off switch, icons and a gradient color.
 */
package com.calnevia.live.customization

import com.calnevia.live.R

data class FrameVisualization(
    val enabled: Boolean = true,
    internal val icons: Icons = Icons(),
    val gradientColor: Color = Color.ColorRes(R.color.primary_color)
)
