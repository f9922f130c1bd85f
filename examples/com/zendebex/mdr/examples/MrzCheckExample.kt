package com.zendebex.mdr.examples

import com.zendebex.mdr.data.tflite.DetectionResult
import com.zendebex.mdr.scanner.MrzChecker
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import org.robolectric.RobolectricTestRunner

/**
 * Runs the MRZ check on an image of a document's MRZ area, as the document detector's "mrz" box
 * crops it: -Dinput=<image file>, and -DdocumentType (default Passport).
 */
@RunWith(RobolectricTestRunner::class)
class MrzCheckExample {

    @Test
    fun run() {
        // The native OpenCV library must be loaded before the first Mat is made.
        nu.pattern.OpenCV.loadLocally()
        // Read as BGR and handed on as RGB, as the scanner gives its frames.
        val image = Imgcodecs.imread(System.getProperty("input"))
        require(!image.empty()) { "no image in ${System.getProperty("input")}" }
        Imgproc.cvtColor(image, image, Imgproc.COLOR_BGR2RGB)
        val detection = DetectionResult().apply {
            labels = arrayOf("mrz")
            // The mrz box covers the whole image, so the image counts as the cropped MRZ area.
            boxes = arrayOf(floatArrayOf(0f, 0f, image.cols().toFloat(), image.rows().toFloat()))
        }
        val answer = MrzChecker.checkScan(image, detection, System.getProperty("documentType", "Passport"), 0.5f)
        // The answer indexes this list; any value outside 0 to 2 throws.
        val meaning = listOf("usable", "MRZ missing or incomplete", "MRZ too blurry")[answer]
        println("MrzChecker.checkScan: $answer ($meaning)")
    }
}
