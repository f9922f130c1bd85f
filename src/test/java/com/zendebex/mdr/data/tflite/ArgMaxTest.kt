package com.zendebex.mdr.data.tflite

import android.graphics.RectF
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.android.OpenCVLoader
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric gives a JVM run the android.graphics classes, such as RectF, that the placement
 * checks take.
 */
@RunWith(RobolectricTestRunner::class)
class ArgMaxTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun loadOpenCv() {
            // The OpenCV natives must load before any Mat is made; a false here stops the whole
            // class early.
            assertTrue(OpenCVLoader.initDebug())
        }
    }

    private val card = arrayOf(Point(100.0, 50.0), Point(500.0, 60.0), Point(490.0, 300.0), Point(110.0, 290.0))

    @Test
    fun cornersAreOrderedAndTheDocumentIsStraightened() {
        // The corners go in shuffled, and must come back as top-left, top-right, bottom-right,
        // bottom-left, the order of card.
        val ordered = ArgMax.orderCorners(arrayOf(card[2], card[0], card[3], card[1]))
        assertArrayEquals(card, ordered)

        // A white card on black: straightened to 1440x920 it fills the whole image.
        val frame = Mat(400, 600, CvType.CV_8UC3, Scalar(0.0, 0.0, 0.0))
        Imgproc.fillPoly(frame, listOf(MatOfPoint(*card)), Scalar(255.0, 255.0, 255.0))
        val aligned = ArgMax.alignDocument(frame, ordered, intArrayOf(1440, 920))
        assertEquals(1440, aligned.cols())
        assertEquals(920, aligned.rows())
        // A first-channel mean above 240 means hardly any black from outside the card reached the
        // straightened image.
        assertTrue(org.opencv.core.Core.mean(aligned).`val`[0] > 240)
    }

    @Test
    fun placementRulesForTheMask() {
        val mask = RectF(0f, 0f, 400f, 250f)
        assertTrue(ArgMax.isUpright(card))
        assertFalse("portrait", ArgMax.isUpright(arrayOf(Point(0.0, 0.0), Point(100.0, 0.0), Point(100.0, 300.0), Point(0.0, 300.0))))
        assertFalse("tilted", ArgMax.isUpright(arrayOf(Point(0.0, 0.0), Point(300.0, 150.0), Point(250.0, 300.0), Point(-50.0, 150.0))))

        // The card spans about 400x240: a 400x250 mask gives 0, the smaller 250x150 one gives 1,
        // and the larger 700x450 one gives 2.
        assertEquals(0, ArgMax.checkDistance(card, mask, 0.3))
        assertEquals(1, ArgMax.checkDistance(card, RectF(0f, 0f, 250f, 150f), 0.3))
        assertEquals(2, ArgMax.checkDistance(card, RectF(0f, 0f, 700f, 450f), 0.3))

        val scaled = ArgMax.scaleBoxPoints(card, intArrayOf(600, 400), intArrayOf(300, 200), 20)
        // Halving 600x400 to 300x200 takes (100, 50) to (50, 25); the expected (50, 5) means the
        // 20 comes off y alone.
        assertEquals(Point(50.0, 5.0), scaled[0])

        // The result is not checked: this call sets the earlier point that the next two are
        // measured against.
        ArgMax.isStable(arrayOf(Point(0.0, 0.0)), 10.0)
        assertTrue(ArgMax.isStable(arrayOf(Point(5.0, 5.0)), 10.0))
        assertFalse(ArgMax.isStable(arrayOf(Point(30.0, 5.0)), 10.0))
    }

    @Test
    fun scoresPickTheFirstHighest() {
        // The 0.7 at index 1 and index 2 tie, and the first of them wins.
        assertEquals(1, ArgMax.indexOfMax(floatArrayOf(0.2f, 0.7f, 0.7f)))
        // 0.7f widened to a double is not exactly 0.7, hence the 1e-6 tolerance.
        assertEquals(0.7, ArgMax.maxConfidence(floatArrayOf(0.2f, 0.7f)), 1e-6)
        // An empty array has no maximum and gives -1.
        assertEquals(-1, ArgMax.indexOfMax(floatArrayOf()))
    }
}
