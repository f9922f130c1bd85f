/*
 * Extension helpers that map a rectangle from a source frame into on-screen bounds and mirror it,
 * apply a locale to a Context, convert by display density and decode Base64.
 */
package com.calnevia.live.utils

import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.RectF
import android.util.Base64
import android.util.Size
import java.util.Locale

/**
 * Each edge is scaled linearly from 0..source size into the bounds range. With source width 640
 * and bounds 100..420, a left of 320 becomes 320*320/640+100 = 260. The receiver is copied, not
 * changed.
 */
fun RectF.mapToPreview(source: Size, bounds: Rect): RectF {
    val scalePreviewRect =
        RectF(this).apply {
            left = scaleForPreview(left, source.width, bounds.left, bounds.right)
            top = scaleForPreview(top, source.height, bounds.top, bounds.bottom)
            right = scaleForPreview(right, source.width, bounds.left, bounds.right)
            bottom = scaleForPreview(bottom, source.height, bounds.top, bounds.bottom)
        }
    return scalePreviewRect
}

/**
 * Mirrors x around origin via 2*origin - x. With origin 50, a left of 10 and a right of 30 become
 * 90 and 70.
 */
fun RectF.flipHorizontal(origin: Int): RectF {
    val doubleOrigin = (origin * 2).toFloat()
    val left = doubleOrigin - left
    val right = doubleOrigin - right
    return RectF(left, top, right, bottom)
}

fun Context.applyLocale(locale: Locale?): Context {
    return locale?.let {
        // The configuration is copied so the context's current resources stay unaltered; a null
        // locale returns this unchanged.
        val configurations = Configuration(resources.configuration)
        configurations.setLocale(it)
        createConfigurationContext(configurations)
    } ?: this
}

/**
 * Multiplies by density, so 10 at density 2.0 gives 20.
 */
fun Float.toDp(context: Context): Float = this * context.resources.displayMetrics.density

fun Int.toDp(context: Context): Float = toFloat() * context.resources.displayMetrics.density

/**
 * Divides by density, so 20 at density 2.0 gives 10.
 */
fun Int.toPx(context: Context): Float = this / context.resources.displayMetrics.density

fun String.toBase64Bytes(): ByteArray = Base64.decode(this, Base64.DEFAULT)

/**
 * The decoded bytes become text in the platform default charset.
 */
fun String.decodeBase64(): String = String(toBase64Bytes())

/**
 * A zero length gives an infinite or NaN result in float math, not an exception.
 */
private fun scaleForPreview(
    value: Float,
    length: Int,
    start: Int,
    end: Int,
): Float = (value * (end - start) / length) + start
