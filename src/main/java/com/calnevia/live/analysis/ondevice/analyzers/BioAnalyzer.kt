/*
 * Scores a pair of bitmaps in one model run. Each bitmap becomes an RGB float tensor, the two are
 * stacked into a batch of two, and the single output float is returned. The result is 0 when no
 * interpreter loaded or the run throws.
 */
package com.calnevia.live.analysis.ondevice.analyzers

import android.graphics.Bitmap
import java.util.concurrent.TimeUnit

internal class BioAnalyzer : Analyzer<Pair<Bitmap, Bitmap>, Float>() {
    private val dataPreparer = BiometryDataPreparer()
    /**
     * One-element output buffer reused by every call; each run overwrites res[0].
     */
    private val res = floatArrayOf(0f)

    override fun analyzeData(data: Pair<Bitmap, Bitmap>): Float {
        val interpreter = interpreterFuture.get(5, TimeUnit.SECONDS) ?: return 0f

        // These placeholders are replaced by the next two lines, so the second bitmap's size is
        // not checked here.
        val input = Array(2) { Array(data.first.height) { Array(data.first.width) { FloatArray(3) } } }

        input[0] = dataPreparer.prepareData(data.first)[0]
        input[1] = dataPreparer.prepareData(data.second)[0]

        return try {
            interpreter.run(input, res)
            res[0]
        } catch (e: Exception) {
            0f
        }
    }

    override fun modelName() = "steve_0006.tflite"
}
