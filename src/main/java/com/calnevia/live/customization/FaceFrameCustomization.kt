/*
 * Holds mutable face frame outline settings: shape, stroke width, alpha and padding, and separate
 * stroke colors for aligned and unaligned faces.
 */
package com.calnevia.live.customization

import com.calnevia.live.R

data class FaceFrameCustomization(
    var geometryType: GeometryType = GeometryType.Oval,
    var strokeWidth: Int = 5,
    var strokeFaceNotAlignedColor: Color = Color.ColorRes(R.color.oval_stroke_color),
    var strokeFaceAlignedColor: Color = Color.ColorRes(R.color.primary_color),
    var strokeAlpha: Int = 100,
    var strokePadding: Int = 5,
) {
    /**
     * Declared in the body, so it is left out of equals, hashCode, copy and toString.
     */
    var visualization: FrameVisualization = FrameVisualization()
}
