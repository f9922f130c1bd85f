package com.zendebex.mdr.scanner

import android.graphics.Bitmap
import android.graphics.PointF
import android.media.FaceDetector
import android.os.Handler
import android.os.Looper
import com.zendebex.mdr.utils.Logger
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class FaceCropper {

    fun interface FaceCropCallback {
        fun onFaceCropped(croppedBitmap: Bitmap?)
    }

    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var faceCropCallback: FaceCropCallback? = null
    private var croppedFace: Bitmap? = null

    // Works on an RGB_565 copy of the document bitmap
    fun cropFace(documentBitmap: Bitmap, faceCropCallback: FaceCropCallback) {
        // The copy leaves the caller's bitmap untouched and gives the detector the RGB_565 format
        // it needs.
        val softBitmap = documentBitmap.copy(Bitmap.Config.RGB_565, false)
        this.faceCropCallback = faceCropCallback
        executor.execute { detectInBackground(softBitmap, faceCropCallback) }
    }

    /** Runs face detection off the main thread. */
    private fun detectInBackground(docBitmap: Bitmap, faceCropCallback: FaceCropCallback) {
        croppedFace = null
        detectAndCropFace(docBitmap)
        val face = croppedFace
        mainHandler.post { deliverCroppedFace(faceCropCallback, face) }
    }

    private fun deliverCroppedFace(callback: FaceCropCallback, face: Bitmap?) {
        // Delivers this call's crop, which is null when no face was found or the crop failed.
        callback.onFaceCropped(face)
    }

    private fun detectAndCropFace(sourceBitmap: Bitmap) {
        val bitmap = scaleToEvenDimensions(sourceBitmap)
        val w = bitmap.width; val h = bitmap.height

        // Looks for at most one face; the detector requires an even bitmap width.
        val detector = FaceDetector(w, h, 1)
        val faces = arrayOfNulls<FaceDetector.Face>(1)
        detector.findFaces(bitmap, faces)

        val face = faces[0]
        if (face != null) {
            // Face crop proportions: ~9:12 (width:height), slightly taller than wide
            // Width is derived from eye distance; height is 4/3 of width
            // Top edge sits above the eye line
            val cropWidth = (face.eyesDistance() / 0.25).toFloat()
            val midPoint = PointF().also { face.getMidPoint(it) }
            val left = (midPoint.x - cropWidth / 2).toInt().coerceAtLeast(0)
            // Top sits 0.6 of the width plus one pixel above the eye midpoint: 121 px for a 200 px
            // width.
            var top = (midPoint.y - ((cropWidth * 0.60).toInt() + 1)).toInt().coerceAtLeast(0)
            var cropHeight = (cropWidth / 0.75).toFloat()

            var adjWidth = cropWidth
            var adjHeight = cropHeight

            // Clamp to bitmap bounds
            if (left + adjWidth  > w) adjWidth  = (w - left).toFloat()
            if (top + adjHeight  > h) adjHeight = (h - top).toFloat()

            // createBitmap throws IllegalArgumentException for a zero or negative size; it is
            // logged and croppedFace stays null.
            try {
                croppedFace = Bitmap.createBitmap(bitmap, left, top, adjWidth.toInt(), adjHeight.toInt())
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                Logger.instance.error("cropFace-> ${e.message}")
            }
        } else {
            Logger.instance.error("cropFace-> no face detected from document")
        }
    }

    /**
     * Drops one pixel from any odd dimension, e.g. 1001x700 becomes 1000x700.
     */
    private fun scaleToEvenDimensions(src: Bitmap): Bitmap {
        val w = if (src.width  % 2 == 1) src.width  - 1 else src.width
        val h = if (src.height % 2 == 1) src.height - 1 else src.height
        return Bitmap.createScaledBitmap(src, w, h, true)
    }
}
