/*
 * Bundles named icons into one immutable value. Each entry defaults to an animated icon built from
 * a raw resource, and any entry can be replaced by another Icon, for example through the generated
 * copy().
 */
package com.calnevia.live.customization

import com.calnevia.live.R

/**
 * Every default keeps the 24 by 24 size. Only arrowDown, arrowLeft and arrowRight get an
 * orientation other than TOP, and entries that name no orientation fall back to TOP.
 */
data class Icons(
    val accessories: Icon = Icon.AnimatedIcon(R.raw.accessories),
    val arrowDown: Icon = Icon.AnimatedIcon(R.raw.arrow_down, Orientation.BOTTOM),
    val arrowLeft: Icon = Icon.AnimatedIcon(R.raw.arrow_left, Orientation.LEFT),
    val arrowRight: Icon = Icon.AnimatedIcon(R.raw.arrow_right, Orientation.RIGHT),
    val arrowUp: Icon = Icon.AnimatedIcon(R.raw.arrow_up, Orientation.TOP),
    val closeEye: Icon = Icon.AnimatedIcon(R.raw.close_eye),
    val fadeDown: Icon = Icon.AnimatedIcon(R.raw.fade_down),
    val fadeLeft: Icon = Icon.AnimatedIcon(R.raw.fade_left),
    val fadeRight: Icon = Icon.AnimatedIcon(R.raw.fade_right),
    val fadeUp: Icon = Icon.AnimatedIcon(R.raw.fade_up),
    val fromSmile: Icon = Icon.AnimatedIcon(R.raw.from_smile),
    val lightOff: Icon = Icon.AnimatedIcon(R.raw.light_off),
    val lightOn: Icon = Icon.AnimatedIcon(R.raw.light_on),
    val openEye: Icon = Icon.AnimatedIcon(R.raw.open_eye),
    val openEyeWide: Icon = Icon.AnimatedIcon(R.raw.open_eye_wide),
    val toSmile: Icon = Icon.AnimatedIcon(R.raw.to_smile),
    val zoomIn: Icon = Icon.AnimatedIcon(R.raw.zoom_in),
    val zoomOut: Icon = Icon.AnimatedIcon(R.raw.zoom_out)
)
