package com.zendebex.mdr.scanner

import com.zendebex.mdr.data.tflite.DetectionResult
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

class MrzCheckerTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun loadOpenCv() = nu.pattern.OpenCV.loadLocally()
    }

    /** A white passport page; with [mrz], its two MRZ rows are drawn inside the MRZ box. */
    private fun page(mrz: Boolean): Mat {
        val page = Mat(600, 900, CvType.CV_8UC3, Scalar(255.0, 255.0, 255.0))
        if (mrz) {
            // Each row is 44 characters, the length of a passport (TD3) MRZ line.
            listOf(
                "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<",
                "L898902C36UTO7408122F1204159ZE184226B<<<<<10"
            ).forEachIndexed { row, line ->
                Imgproc.putText(page, line, Point(40.0, 500.0 + row * 45), Imgproc.FONT_HERSHEY_PLAIN, 1.5, Scalar(0.0, 0.0, 0.0), 2)
            }
        }
        return page
    }

    private fun mrzBox() = DetectionResult().apply {
        labels = arrayOf("mrz")
        boxes = arrayOf(floatArrayOf(30f, 470f, 870f, 560f))
    }

    @Test
    fun cleanTwoRowPassportMrzIsUsableAndMissingOneIsNot() {
        // A readable two-row MRZ gives 0, and a blank MRZ area gives 1.
        assertEquals(0, MrzChecker.checkScan(page(mrz = true), mrzBox(), "Passport", 0.5f))
        assertEquals(1, MrzChecker.checkScan(page(mrz = false), mrzBox(), "Passport", 0.5f))
    }
}
