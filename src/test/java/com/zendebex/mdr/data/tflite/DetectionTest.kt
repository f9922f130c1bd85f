package com.zendebex.mdr.data.tflite

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DetectionTest {

    /** Model output rows cx, cy, w, h, a score per class and one mask coefficient; a column per anchor. */
    private fun output(vararg anchors: FloatArray) = Array(anchors[0].size) { row -> FloatArray(anchors.size) { anchors[it][row] } }

    @Test
    fun postprocessSuppressesOverlapsWithinAClassAndUndoesTheLetterbox() {
        // There are seven rows (four box values, two class scores, one mask coefficient) and four
        // anchors.
        val x = output(
            floatArrayOf(0.5f, 0.5f, 0.25f, 0.25f, 0.9f, 0.1f, 1f),   // class 0
            floatArrayOf(0.51f, 0.5f, 0.25f, 0.25f, 0.8f, 0f, 1f),    // overlaps it, same class
            floatArrayOf(0.5f, 0.5f, 0.25f, 0.25f, 0.1f, 0.7f, 1f),   // same place, class 1
            floatArrayOf(0.2f, 0.2f, 0.1f, 0.1f, 0.1f, 0.1f, 1f)      // below the threshold
        )
        // A 4x4 prototype grid with one channel, matching the single mask coefficient.
        val prototypes = Array(4) { Array(4) { floatArrayOf(1f) } }

        // A 640x480 (width x height) frame letterboxed into 640: gain 1, 80 pixels above and below.
        val result = DetectionPostprocessor.postprocess(x, prototypes, 640, intArrayOf(480, 640), 2, 0.25f, 0.5f)

        assertTrue(result.isReady)
        // Anchor 2 is suppressed by anchor 1 in class 0, and anchor 3 survives at the same place
        // because suppression stays within a class. Anchor 4 scores under 0.25.
        assertArrayEquals(floatArrayOf(0.9f, 0.7f), result.scores, 0f)
        assertArrayEquals(intArrayOf(0, 1), result.classIds)
        // cx 0.5 and w 0.25 of 640 give x from 240 to 400; y loses the 80-pixel pad, so 240 - 80
        // gives 160 to 320.
        assertArrayEquals(floatArrayOf(240.1f, 160.1f, 400.1f, 320.1f), result.boxes[0], 0.01f)
        // Mask cells outside the box (a 4x4 grid over 640, the box spans column and row 2) are zero.
        assertTrue(result.masks[0][2][2] > 0f)
        assertEquals(0f, result.masks[0][0][0])

        // A single anchor of all zeros has no score above the threshold, so nothing is ready.
        assertFalse(DetectionPostprocessor.postprocess(output(x.map { 0f }.toFloatArray()), prototypes, 640, intArrayOf(480, 640), 2, 0.25f, 0.5f).isReady)
    }

    @Test
    fun keepBestPerClassKeepsTheHighestScoreInFirstSeenOrderAndFlagsOverlap() {
        val result = DetectionResult().apply {
            setClassIds(intArrayOf(15, 11, 15))
            setLabels(DocumentLabels.labels)
            setScores(floatArrayOf(0.5f, 0.3f, 0.6f))
            setBoxes(arrayOf(floatArrayOf(1f), floatArrayOf(2f), floatArrayOf(3f)))
            setMasks(arrayOf(arrayOf(floatArrayOf(1f)), arrayOf(floatArrayOf(2f)), arrayOf(floatArrayOf(3f))))
        }
        // Labels are mapped to output keys where a mapping exists: "name" becomes "fullName".
        assertArrayEquals(arrayOf("fullName", "mrz", "fullName"), result.labels)

        // This works in place on the result's arrays.
        result.keepBestPerClass()

        // Class 15 keeps its first-seen position at the front, although its best score came third.
        assertArrayEquals(intArrayOf(15, 11), result.classIds)
        assertArrayEquals(floatArrayOf(0.6f, 0.3f), result.scores, 0f)
        assertArrayEquals(floatArrayOf(3f), result.boxes[0], 0f)
        assertTrue("two detections of one class above 0.4", result.hasOverlap)
    }
}
