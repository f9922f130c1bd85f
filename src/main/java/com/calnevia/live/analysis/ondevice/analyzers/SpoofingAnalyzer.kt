/*
 * Scores a single bitmap for spoofing. The bitmap is scaled to the model input's width and height
 * without filtering and converted to RGB bytes. The first of four output floats is returned. A
 * missing interpreter or a null bitmap returns 1.
 */
package com.calnevia.live.analysis.ondevice.analyzers

import android.graphics.Bitmap
import java.nio.FloatBuffer
import java.util.concurrent.TimeUnit

internal class SpoofingAnalyzer : Analyzer<Bitmap?, Float>() {
    private val dataPreparer = SpoofingDataPreparer()

    override fun analyzeData(data: Bitmap?): Float {
        val interpreter = interpreterFuture.get(5, TimeUnit.SECONDS) ?: return 1f
        // For an input shape [1, h, w, 3], index 2 gives the width and index 1 the height passed
        // to createScaledBitmap.
        val smallTensorInputSize = interpreter.getInputTensor(0).shape()[2]
        val largeTensorInputSize = interpreter.getInputTensor(0).shape()[1]

        if (data == null) {
            return 1f
        }

        // Room for four floats; only the first is read.
        val sfOutputLargeTensor = FloatBuffer.allocate(4)
        val largeCroppedFace =
            Bitmap.createScaledBitmap(data, smallTensorInputSize, largeTensorInputSize, false)
        val dataToRun = dataPreparer.prepareData(largeCroppedFace)

        interpreter.run(dataToRun, sfOutputLargeTensor)
        return sfOutputLargeTensor[0]
    }

    override fun modelName() = "alita_4t3_android_v8.tflite"
}
