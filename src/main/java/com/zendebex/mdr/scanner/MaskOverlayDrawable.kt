/*
 * Draws a dimming overlay over everything outside a rectangular mask and leaves the mask area
 * undrawn, so the preview shows through it. The mask edges are fixed as integers at construction,
 * and imageWidth and imageHeight bound the outer bands.
 */
package com.zendebex.mdr.scanner

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

class MaskOverlayDrawable(
    maskRect: RectF,
    private val imageWidth: Int,
    private val imageHeight: Int,
    color: Int
) : Drawable() {

    private val maskPaint: Paint
    private val borderPaint: Paint

    /**
     * toInt truncates, so a fractional edge such as 10.7 becomes 10.
     */
    private val maskLeft = maskRect.left.toInt()
    private val maskRight = maskRect.right.toInt()
    private val maskTop = maskRect.top.toInt()
    private val maskBottom = maskRect.bottom.toInt()

    private val borderWidth = 8f

    init {
        val maskWidth = maskRight - maskLeft
        val maskHeight = maskBottom - maskTop

        val minimumMaskSize = maskWidth.coerceAtMost(maskHeight)

        maskPaint = Paint().apply {
            this.color = color
        }
        borderPaint = Paint().apply {
            this.color = -256
            this.strokeWidth = borderWidth
        }
    }

    /**
     * The top and bottom bands span the full width, while the left and right bands span only
     * maskTop to maskBottom, so no area is painted twice and a translucent color stays even.
     */
    override fun draw(canvas: Canvas) {
        // Darken the area outside the square using drawRect for each section
        canvas.drawRect(0f, 0f, imageWidth.toFloat(), maskTop.toFloat(), maskPaint)  // Top rectangle
        canvas.drawRect(0f, maskBottom.toFloat(), imageWidth.toFloat(), imageHeight.toFloat(), maskPaint) // Bottom rectangle
        canvas.drawRect(0f, maskTop.toFloat(), maskLeft.toFloat(), maskBottom.toFloat(), maskPaint) // Left rectangle
        canvas.drawRect(maskRight.toFloat(), maskTop.toFloat(), imageWidth.toFloat(), maskBottom.toFloat(), maskPaint) // Right rectangle
    }

    /**
     * Only maskPaint takes the alpha, so it changes how strongly the outside area is dimmed.
     */
    override fun setAlpha(alpha: Int) {
        maskPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    @Deprecated(
        message = "Deprecated in Java",
        replaceWith = ReplaceWith("PixelFormat.TRANSLUCENT", "android.graphics.PixelFormat")
    )
    /**
     * TRANSLUCENT: the center is left undrawn and the color may be translucent.
     */
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
