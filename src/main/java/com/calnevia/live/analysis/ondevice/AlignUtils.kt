/*
 * Produces a 112x112 face image in which three given landmarks sit at fixed reference positions.
 * The source is padded to a square of its larger side, and the reference points are scaled into
 * that square. An affine matrix maps the landmarks onto those points, then the result is shrunk to
 * 112. The intermediate bitmaps are recycled, and the caller owns the returned one.
 */
package com.calnevia.live.analysis.ondevice

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix

object AlignUtils {
    /**
     * Aligns the face to the reference landmarks and returns a 112x112 image.
     */
    fun align(srcImage: Bitmap, facialLandmarks: Array<DoubleArray>): Bitmap {
        val width = srcImage.width
        val height = srcImage.height
        // The square side is the larger dimension; for example, 640x480 gives 640.
        val squaredSize = width.coerceAtLeast(height)
        // reference landmark positions in a 112x112 image
        val arcFaceSrc = arrayOf(
            doubleArrayOf(38.2946, 51.6963),
            doubleArrayOf(73.5318, 51.5014),
            doubleArrayOf(56.0252, 71.7366)
        )
        // Scales the reference points into the square. For example, 38.2946 / 112 * 640 ≈ 218.83.
        rescalePoints(
            arcFaceSrc,
            squaredSize.toDouble(),
            112.0
        )
        val paddedImage = padImageToSquare(srcImage, squaredSize)
        val transformedImage = transformImage(
            paddedImage, width, height,
            facialLandmarks, arcFaceSrc, squaredSize
        )
        // Shrinking the square to 112 brings the reference points back to their listed positions.
        val resizedImage = resizeImage(transformedImage, 112)
        paddedImage.recycle()
        transformedImage.recycle()
        return resizedImage
    }

    /**
     * Scales points from outputSize space to squaredSize space.
     *
     * @param arcFaceSrc 3x2 array of reference facial points
     */
    private fun rescalePoints(arcFaceSrc: Array<DoubleArray>, squaredSize: Double, outputSize: Double) {
        // Three points of (x, y), scaled in place.
        for (row in 0..2) {
            for (col in 0..1) {
                arcFaceSrc[row][col] =
                    arcFaceSrc[row][col] / outputSize * squaredSize
            }
        }
    }

    private fun padImageToSquare(srcImage: Bitmap, squaredSize: Int): Bitmap {
        val squaredBuffer = Bitmap.createBitmap(squaredSize, squaredSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(squaredBuffer)
        // The image is drawn at the origin, so the padding is on the right or bottom and stays
        // transparent.
        canvas.drawBitmap(srcImage, 0f, 0f, null)
        return squaredBuffer
    }

    private fun transformImage(
        paddedImage: Bitmap, width: Int, height: Int, facialLandmarks: Array<DoubleArray>,
        arcFaceSrc: Array<DoubleArray>, squaredSize: Int
    ): Bitmap {
        val transformedImage = Bitmap.createBitmap(squaredSize, squaredSize, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(transformedImage)
        val src = FloatArray(6)
        // The landmarks are fractions of the source width and height. Because the padding leaves
        // the origin unchanged, these pixel positions also hold in the padded image.
        src[0] = facialLandmarks[0][0].toFloat() * width
        src[1] = facialLandmarks[0][1].toFloat() * height
        src[2] = facialLandmarks[1][0].toFloat() * width
        src[3] = facialLandmarks[1][1].toFloat() * height
        src[4] = facialLandmarks[2][0].toFloat() * width
        src[5] = facialLandmarks[2][1].toFloat() * height
        val dst = FloatArray(6)
        dst[0] = arcFaceSrc[0][0].toFloat()
        dst[1] = arcFaceSrc[0][1].toFloat()
        dst[2] = arcFaceSrc[1][0].toFloat()
        dst[3] = arcFaceSrc[1][1].toFloat()
        dst[4] = arcFaceSrc[2][0].toFloat()
        dst[5] = arcFaceSrc[2][1].toFloat()
        val matrix = Matrix()
        // With three point pairs, this gives the affine transform that maps each landmark onto its
        // reference point.
        matrix.setPolyToPoly(src, 0, dst, 0, 3)
        canvas.drawBitmap(paddedImage, matrix, null)
        return transformedImage
    }

    private fun resizeImage(srcImage: Bitmap, outputSize: Int): Bitmap {
        // With filtering off, the scaling samples nearest pixels.
        return Bitmap.createScaledBitmap(srcImage, outputSize, outputSize, false)
    }
}
