package com.zendebex.mdr.data.tflite

import android.graphics.Bitmap
import android.graphics.RectF
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.min

/**
 * Score and geometry helpers over the models' outputs: the document's corners from the
 * segmentation model, its alignment, the classifiers' scores and the field detections.
 */
object ArgMax {

    private const val MAX_TILT_DEGREES = 20.0
    private const val MASK_THRESHOLD = 0.5f
    private const val LETTERBOX_GRAY = 114.0

    /** Corners seen by the previous isStable call. */
    private var lastCorners: Array<Point>? = null

    /**
     * Index of the highest score; the first one wins a tie, and an empty array gives -1.
     */
    @JvmStatic
    fun indexOfMax(scores: FloatArray): Int = scores.indices.maxByOrNull { scores[it] } ?: -1

    /** The highest score, 0 for none. */
    fun maxConfidence(scores: FloatArray): Double = (scores.maxOrNull() ?: 0f).toDouble()

    /**
     * The classifier's scores for the frame, scaled to its square input.
     */
    fun classify(frame: Mat, classifier: TFLiteClassifier?, inputSize: Int): FloatArray {
        val resized = Mat()
        Imgproc.resize(frame, resized, Size(inputSize.toDouble(), inputSize.toDouble()))
        return checkNotNull(classifier) { "The classification model is not loaded" }.classify(toBitmap(resized))
    }

    /**
     * Field detections on the frame, in the frame's coordinates, labelled and kept one per class.
     */
    fun detect(frame: Mat, detector: YoloDetector?, inputSize: Int, labels: Array<String>): DetectionResult =
        runDetector(frame, detector, inputSize).apply {
            if (isReady) {
                setLabels(labels)
                keepBestPerClass()
            }
        }

    /**
     * The document's outline from the segmentation model's best mask: the polygon that
     * approximates its largest contour, in the frame's coordinates. A document gives four points.
     */
    fun documentDetect(frame: Mat, detector: YoloDetector?, inputSize: Int): MatOfPoint2f {
        val result = runDetector(frame, detector, inputSize)
        if (!result.isReady) return MatOfPoint2f()
        val mask = result.masks[indexOfMax(result.scores)]
        val rows = mask.size
        val cols = mask[0].size
        val binary = Mat(rows, cols, CvType.CV_8UC1)
        binary.put(0, 0, ByteArray(rows * cols) { if (mask[it / cols][it % cols] > MASK_THRESHOLD) -1 else 0 })

        val contours = ArrayList<MatOfPoint>()
        Imgproc.findContours(binary, contours, Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)
        val largest = contours.maxByOrNull { Imgproc.contourArea(it) } ?: return MatOfPoint2f()
        val contour = MatOfPoint2f(*largest.toArray())
        val polygon = MatOfPoint2f()
        Imgproc.approxPolyDP(contour, polygon, 0.02 * Imgproc.arcLength(contour, true), true)

        // The mask grid spans the letterboxed input; its points go back to the frame.
        val gain = min(inputSize.toDouble() / frame.rows(), inputSize.toDouble() / frame.cols())
        val padX = (inputSize - frame.cols() * gain) / 2
        val padY = (inputSize - frame.rows() * gain) / 2
        return MatOfPoint2f(*polygon.toArray().map {
            Point((it.x * inputSize / cols - padX) / gain, (it.y * inputSize / rows - padY) / gain)
        }.toTypedArray())
    }

    /**
     * The four corners ordered top-left, top-right, bottom-right, bottom-left.
     */
    fun orderCorners(points: Array<Point>): Array<Point> = arrayOf(
        points.minBy { it.x + it.y },
        points.minBy { it.y - it.x },
        points.maxBy { it.x + it.y },
        points.maxBy { it.y - it.x }
    )

    /**
     * The document cut out along its ordered corners and straightened to size (width, height).
     */
    fun alignDocument(frame: Mat, corners: Array<Point>, size: IntArray): Mat {
        val width = size[0].toDouble()
        val height = size[1].toDouble()
        val transform = Imgproc.getPerspectiveTransform(
            MatOfPoint2f(*corners),
            MatOfPoint2f(Point(0.0, 0.0), Point(width, 0.0), Point(width, height), Point(0.0, height))
        )
        val aligned = Mat()
        Imgproc.warpPerspective(frame, aligned, transform, Size(width, height))
        return aligned
    }

    /**
     * Points from a frame of size from (width, height) to a view of size to, less the view's top
     * padding.
     */
    fun scaleBoxPoints(points: Array<Point>, from: IntArray, to: IntArray, pad: Int): Array<Point> =
        points.map { Point(it.x * to[0] / from[0], it.y * to[1] / from[1] - pad) }.toTypedArray()

    /**
     * Whether the ordered border lies landscape, as a card in the mask does, with its top edge
     * tilted no more than MAX_TILT_DEGREES.
     */
    fun isUpright(border: Array<Point>): Boolean {
        val (topLeft, topRight, _, bottomLeft) = border
        val tilt = Math.toDegrees(atan2(topRight.y - topLeft.y, topRight.x - topLeft.x))
        return distance(topLeft, topRight) >= distance(topLeft, bottomLeft) && abs(tilt) <= MAX_TILT_DEGREES
    }

    /**
     * 0 when the document's width is within tolerance of the mask's, 1 when it is wider (too
     * close) and 2 when narrower (too far).
     */
    fun checkDistance(border: Array<Point>, maskRect: RectF, tolerance: Double): Int {
        val (topLeft, topRight, bottomRight, bottomLeft) = border
        val width = (distance(topLeft, topRight) + distance(bottomLeft, bottomRight)) / 2
        return when {
            width > maskRect.width() * (1 + tolerance) -> 1
            width < maskRect.width() * (1 - tolerance) -> 2
            else -> 0
        }
    }

    /**
     * Whether every corner moved at most maxShift since the previous call; the first call is not.
     */
    fun isStable(corners: Array<Point>, maxShift: Double): Boolean {
        val previous = lastCorners
        lastCorners = corners
        return previous != null && previous.size == corners.size &&
            corners.indices.all { distance(corners[it], previous[it]) <= maxShift }
    }

    private fun runDetector(frame: Mat, detector: YoloDetector?, inputSize: Int): DetectionResult =
        checkNotNull(detector) { "The detection model is not loaded" }
            .detect(toBitmap(letterbox(frame, inputSize)), intArrayOf(frame.rows(), frame.cols()))

    /** The frame scaled into a size×size square, centred on gray, as the detectors take it. */
    private fun letterbox(frame: Mat, size: Int): Mat {
        val gain = min(size.toDouble() / frame.rows(), size.toDouble() / frame.cols())
        val width = (frame.cols() * gain).toInt()
        val height = (frame.rows() * gain).toInt()
        val resized = Mat()
        Imgproc.resize(frame, resized, Size(width.toDouble(), height.toDouble()))
        val boxed = Mat()
        val left = (size - width) / 2
        val top = (size - height) / 2
        Core.copyMakeBorder(
            resized, boxed, top, size - height - top, left, size - width - left,
            Core.BORDER_CONSTANT, Scalar(LETTERBOX_GRAY, LETTERBOX_GRAY, LETTERBOX_GRAY, 255.0)
        )
        return boxed
    }

    private fun toBitmap(mat: Mat): Bitmap =
        Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888).also { Utils.matToBitmap(mat, it) }

    private fun distance(a: Point, b: Point) = hypot(a.x - b.x, a.y - b.y)
}
