package com.calnevia.live.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView

/**
 * Camera preview that keeps the camera's aspect ratio and fills its space, cropping what
 * overflows.
 */
class AutoFitTextureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TextureView(context, attrs) {

    private var ratioWidth = 0
    private var ratioHeight = 0

    fun setAspectRatio(width: Int, height: Int) {
        // Zero in either dimension is allowed and switches the ratio off (see onMeasure).
        require(width >= 0 && height >= 0) { "Size cannot be negative" }
        ratioWidth = width
        ratioHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        when {
            // With no ratio set, the view takes exactly the size it is offered.
            ratioWidth == 0 || ratioHeight == 0 -> setMeasuredDimension(width, height)
            // The space is narrower than the ratio, so width grows past it and gets cropped.
            // Example: 1080x1920 at 3:4 gives 4320 < 5760, so the view measures 1440x1920.
            width * ratioHeight < height * ratioWidth -> setMeasuredDimension(height * ratioWidth / ratioHeight, height)
            else -> setMeasuredDimension(width, width * ratioHeight / ratioWidth)
        }
    }
}
