package com.calnevia.live.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.calnevia.live.customization.GeometryType

/**
 * The frame the face is aligned in: the area around it is shaded, and its outline takes the
 * aligned colour once the face fits. Its width is frameRelativeSize of the view's width and its
 * height ovalRatio times that.
 */
class FaceFrameView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    var geometryType: GeometryType = GeometryType.Oval
        set(value) { field = value; invalidate() }
    var ovalRatio = GeometryType.Oval.ratio
        set(value) { field = value; invalidate() }
    var frameRelativeSize = 0.6f
        set(value) { field = value; invalidate() }
    var strokeWidthPx = 5f
        set(value) { field = value; invalidate() }
    var strokePadding = 5f
        set(value) { field = value; invalidate() }
    var alignedColor = android.graphics.Color.GREEN
        set(value) { field = value; invalidate() }
    var notAlignedColor = android.graphics.Color.WHITE
        set(value) { field = value; invalidate() }
    var outsideColor = 0x8F000000.toInt()
        set(value) { field = value; invalidate() }
    var faceFitted = false
        set(value) { field = value; invalidate() }
    /** The analysed face's box in this view's coordinates, drawn for debug visualization. */
    var debugBounds: RectF? = null
        set(value) { field = value; invalidate() }

    /**
     * One paint serves every pass, so each pass sets its own style, width and colour before
     * drawing.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** The frame's rectangle, centred in the view. */
    val frameRect: RectF
        get() {
            val frameWidth = width * frameRelativeSize
            // Example: a 1000 px wide view at 0.6 gives a 600 px frame, and 750 px high with an
            // ovalRatio of 1.25.
            val frameHeight = frameWidth * ovalRatio
            return RectF(
                (width - frameWidth) / 2, (height - frameHeight) / 2,
                (width + frameWidth) / 2, (height + frameHeight) / 2
            )
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val frame = frameRect
        val shape = Path().apply {
            when (val geometry = geometryType) {
                // Circle draws the same oval as Oval, so its roundness comes from ovalRatio, not
                // from geometryType.
                GeometryType.Oval, GeometryType.Circle -> addOval(frame, Path.Direction.CW)
                else -> addRoundRect(frame, geometry.radius.toFloat(), geometry.radius.toFloat(), Path.Direction.CW)
            }
        }
        val outside = Path().apply {
            addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            addPath(shape)
            // Even-odd filling turns the frame shape into a hole in the full-view rectangle, so
            // only the area around the frame is shaded.
            fillType = Path.FillType.EVEN_ODD
        }
        paint.style = Paint.Style.FILL
        paint.color = outsideColor
        canvas.drawPath(outside, paint)

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidthPx
        paint.color = if (faceFitted) alignedColor else notAlignedColor
        // Save and restore keep the scaling off the debug box.
        canvas.save()
        // This widens the outline by strokePadding px in total. Example: a 600 px frame with
        // padding 5 scales by about 1.0083 to 605 px.
        val scale = 1 + strokePadding / frame.width()
        canvas.scale(scale, scale, frame.centerX(), frame.centerY())
        canvas.drawPath(shape, paint)
        canvas.restore()

        // This still uses the STROKE style set for the outline, so the box is drawn unfilled.
        debugBounds?.let {
            paint.strokeWidth = 2f
            paint.color = android.graphics.Color.YELLOW
            canvas.drawRect(it, paint)
        }
    }
}
