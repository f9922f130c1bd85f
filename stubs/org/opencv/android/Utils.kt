/*
 * Stand-in for OpenCV's Android bitmap helpers, over org.openpnp:opencv; only the members the
 * document SDK calls. Mats are RGBA (CV_8UC4) as in OpenCV's own helpers.
 */
package org.opencv.android

import android.graphics.Bitmap
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

object Utils {
    /** The bitmap's pixels into mat as RGBA. */
    @JvmStatic
    fun bitmapToMat(bitmap: Bitmap, mat: Mat) {
        // getPixels gives unpremultiplied colors, so translucent pixels differ from OpenCV's
        // default, which copies the bitmap's premultiplied memory.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val rgba = ByteArray(pixels.size * 4)
        pixels.forEachIndexed { i, argb ->
            rgba[i * 4] = (argb shr 16).toByte()
            rgba[i * 4 + 1] = (argb shr 8).toByte()
            rgba[i * 4 + 2] = argb.toByte()
            rgba[i * 4 + 3] = (argb ushr 24).toByte()
        }
        mat.create(bitmap.height, bitmap.width, CvType.CV_8UC4)
        mat.put(0, 0, rgba)
    }

    /** A gray, RGB or RGBA mat of the bitmap's size into its pixels. */
    @JvmStatic
    fun matToBitmap(mat: Mat, bitmap: Bitmap) {
        require(mat.rows() == bitmap.height && mat.cols() == bitmap.width) { "Mat and bitmap sizes differ" }
        val rgba = Mat()
        when (mat.channels()) {
            1 -> Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA)
            3 -> Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA)
            4 -> mat.copyTo(rgba)
            else -> throw IllegalArgumentException("Unsupported mat with ${mat.channels()} channels")
        }
        val bytes = ByteArray(mat.rows() * mat.cols() * 4)
        rgba.get(0, 0, bytes)
        val pixels = IntArray(mat.rows() * mat.cols()) { i ->
            (bytes[i * 4 + 3].toInt() and 0xFF shl 24) or (bytes[i * 4].toInt() and 0xFF shl 16) or
                (bytes[i * 4 + 1].toInt() and 0xFF shl 8) or (bytes[i * 4 + 2].toInt() and 0xFF)
        }
        bitmap.setPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    }
}
