/*
 * Judges whether an RGB scan's machine-readable zone is usable and returns 0 (usable), 1 (missing
 * or incomplete) or 2 (blurry). checkScan crops the detected "mrz" box from the image, inset
 * sideways and padded vertically. It binarizes the crop and closes it horizontally so each text
 * row merges into one blob. It then keeps only wide blobs, requires enough rows of sufficient
 * relative width, and finally measures sharpness by Laplacian variance. Without an "mrz" label, a
 * few document types pass anyway.
 */
package com.zendebex.mdr.scanner

import com.zendebex.mdr.data.tflite.DetectionResult
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfDouble
import org.opencv.core.MatOfPoint
import org.opencv.core.Rect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

class MrzChecker {
    companion object {
        /**
         * Returns 0 when the scan is usable, 1 when the MRZ is missing or incomplete
         * and 2 when the MRZ area is too blurry.
         */
        fun checkScan(
            opencvRgbMat: Mat,
            detectionResult: DetectionResult,
            documentType: String,
            mrzBoxWidthRelative: Float,
            blurVarianceThreshold: Int = 5
        ): Int {
            if (detectionResult.labels.contains("mrz")) {
                val index = detectionResult.labels.indexOf("mrz")
                var mrzFrame = detectionResult.boxes[index]

                // The crop is trimmed by 2% of image width on each side and padded by 5% of box
                // height above and below; for example, a 1000‑px‑wide image and a 100‑px‑tall box
                // give 20 and 5.
                val frameOffsetX = (opencvRgbMat.cols() * 0.02).toInt()
                val frameOffsetY = ((mrzFrame[3] - mrzFrame[1]) * 0.05).toInt()
                var startY = mrzFrame[1].toInt() - frameOffsetY
                if (startY < 0) {
                    startY = 0
                }
                // With 1000 columns and a 20‑px offset this is 959, so the ROI spans x 21 to 978.
                val innerWidth = opencvRgbMat.cols() - 2 * frameOffsetX - 1
                // A 100‑px box gives 109; the clamp below keeps the crop from running past the
                // last image row.
                var innerHeight = (mrzFrame[3] - mrzFrame[1]).toInt() + 2 * frameOffsetY - 1
                if (startY + innerHeight > opencvRgbMat.rows()) {
                    innerHeight = opencvRgbMat.rows() - startY
                }

                //outer ROI + THRESHOLD
                val outerRoi = Rect(frameOffsetX + 1, startY + 1, innerWidth - 1, innerHeight - 1)
                val tempMat = Mat(opencvRgbMat, outerRoi)
                // The ROI Mat shares pixels with the input; cloning gives an independent copy
                // before processing.
                val mrzCropped = tempMat.clone()

                val grayMat = Mat()
                Imgproc.cvtColor(mrzCropped, grayMat, Imgproc.COLOR_RGB2GRAY)

                val blur = Mat()
                Imgproc.GaussianBlur(grayMat, blur, Size(5.0, 5.0), 0.0)

                //threshold of Bin-Inv
                val binaryMat = Mat()
                // The 0.0 threshold is ignored because Otsu chooses it; inversion makes dark
                // characters white, which findContours treats as foreground.
                Imgproc.threshold(blur, binaryMat, 0.0, 255.0, Imgproc.THRESH_BINARY_INV + Imgproc.THRESH_OTSU)

                // The kernel is 1/30 of crop width and one pixel high (about 31 for 958 px), so
                // closing bridges gaps between characters along a row.
                val kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size((grayMat.cols() / 30).toDouble(), 1.0))
                val dilation = Mat()
                Imgproc.morphologyEx(binaryMat, dilation, Imgproc.MORPH_CLOSE, kernel)

                //check contour
                val contours = ArrayList<MatOfPoint>()
                val hierarchy = Mat()
                Imgproc.findContours(dilation, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)
                // Each frame's native buffers are released once used; the gray crop and the
                // contours are released on the way out below.
                listOf(tempMat, mrzCropped, blur, binaryMat, kernel, dilation, hierarchy).forEach { it.release() }
                var filteredContours = ArrayList<MatOfPoint>()

                // rect ratio 2:1
                for (contour in contours) {
                    val rect = Imgproc.boundingRect(contour)
                    // The ratio is divided as integers first, so a 5×3 box yields 1 and is
                    // dropped, while 6×3 yields 2 and is kept.
                    if ((rect.width / rect.height).toDouble() >= 2.0) {
                        filteredContours.add(contour)
                    }
                }

                // check biggest text is in correct row
                filteredContours = ArrayList(filteredContours.sortedWith { first, second ->
                    val w1 = Imgproc.boundingRect(first).width
                    val w2 = Imgproc.boundingRect(second).width
                    // The comparison is reversed so the widest contours come first.
                    w2.compareTo(w1)
                })

                try {
                    // Passports need two text rows; every other type needs three.
                    val mrzRows = if (documentType == "Passport") 2 else 3
                    val widestContours = ArrayList<MatOfPoint>(filteredContours.take(mrzRows))
                    if (widestContours.size < mrzRows) {
                        return 1
                    }

                    //relative box check
                    for (filteredContour in widestContours) {
                        val rect = Imgproc.boundingRect(filteredContour)
                        // Each row must span at least mrzBoxWidthRelative of the crop, e.g.
                        // 700/958 ≈ 0.73.
                        val relativeWidth = rect.width.toDouble() / grayMat.cols()
                        if (relativeWidth < mrzBoxWidthRelative) {
                            return 1
                        }
                    }

                    //Blur
                    val blurCheck = Mat()
                    // A signed 16‑bit depth keeps negative Laplacian responses. The variance (std
                    // squared) is low when edges are soft, which yields 2.
                    Imgproc.Laplacian(grayMat, blurCheck, CvType.CV_16S, 1)
                    val mean = MatOfDouble()
                    val std = MatOfDouble()
                    Core.meanStdDev(blurCheck, mean, std)
                    val variance = Math.pow(std.get(0, 0)[0], 2.0)
                    listOf(blurCheck, mean, std).forEach { it.release() }

                    if (variance < blurVarianceThreshold) {
                        return 2
                    }
                    return 0
                } finally {
                    // Runs on every return path, including the early returns of 1.
                    grayMat.release()
                    contours.forEach { it.release() }
                }
            } else {
                // Without an MRZ detection, only these front-side and visa types count as usable.
                when (documentType) {
                    "ARE-New_front", "ARE-Old_front", "Visa" -> return 0
                }
                return 1
            }
        }
    }
}
