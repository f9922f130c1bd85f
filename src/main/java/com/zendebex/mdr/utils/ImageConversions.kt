package com.zendebex.mdr.utils

import android.graphics.Bitmap
import android.media.Image
import org.opencv.android.Utils
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

/**
 * A camera frame (YUV_420_888) as an ARGB bitmap.
 */
fun imageToBitmap(image: Image): Bitmap {
    val width = image.width
    val height = image.height
    // Packed NV21: the luma rows, then the chroma rows as V,U pairs.
    val nv21 = ByteArray(width * height * 3 / 2)
    val (luma, u, v) = image.planes
    for (row in 0 until height) {
        for (column in 0 until width) {
            nv21[row * width + column] = luma.buffer.get(row * luma.rowStride + column * luma.pixelStride)
        }
    }
    for (row in 0 until height / 2) {
        for (column in 0 until width / 2) {
            val at = width * height + row * width + column * 2
            nv21[at] = v.buffer.get(row * v.rowStride + column * v.pixelStride)
            nv21[at + 1] = u.buffer.get(row * u.rowStride + column * u.pixelStride)
        }
    }
    val yuv = Mat(height * 3 / 2, width, CvType.CV_8UC1).apply { put(0, 0, nv21) }
    val rgba = Mat()
    Imgproc.cvtColor(yuv, rgba, Imgproc.COLOR_YUV2RGBA_NV21)
    return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { Utils.matToBitmap(rgba, it); yuv.release(); rgba.release() }
}

/**
 * The bitmap as an RGB Mat.
 */
fun Bitmap.toMat(): Mat {
    val rgba = Mat()
    Utils.bitmapToMat(this, rgba)
    return Mat().also { Imgproc.cvtColor(rgba, it, Imgproc.COLOR_RGBA2RGB); rgba.release() }
}
