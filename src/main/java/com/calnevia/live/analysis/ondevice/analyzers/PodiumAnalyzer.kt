/*
 * Runs a model with several named outputs over one image. Output descriptions load on their own
 * background thread at construction, and the interpreter loads through Analyzer. analyzeData waits
 * up to 5 seconds for each, resizes the image to inputSize when needed, and runs the model into
 * buffers keyed by output index. It then maps each name to its AnalysisOutput. analyzeBitmap loads
 * a bitmap as FLOAT32, resizes it and takes the same path.
 */
package com.calnevia.live.analysis.ondevice.analyzers

import android.graphics.Bitmap
import android.util.Size
import com.calnevia.live.core.CoreInternal
import com.calnevia.live.podium.entity.AnalysisOutput
import com.calnevia.live.podium.entity.PodiumOutputInfo
import com.calnevia.live.podium.utils.PodiumFilesHelper
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.image.ops.ResizeOp
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class PodiumAnalyzer : Analyzer<TensorImage, Map<String, AnalysisOutput>>() {
    /**
     * Android Size is width then height, so the default is 240 wide by 320 high until
     * onInterpreterLoaded applies the model's real input shape.
     */
    internal var inputSize = Size(240, 320)

    private val podiumOutputInfoFuture = Executors.newSingleThreadExecutor().run {
        submit<Map<String, PodiumOutputInfo>> {
            PodiumFilesHelper.getPodiumOutputInfo(CoreInternal.context)
        }.also { shutdown() }
    }

    override fun analyzeData(data: TensorImage): Map<String, AnalysisOutput> = runCatching {
        // Inside the inline runCatching this return leaves analyzeData at once. A timeout or other
        // exception from either get is caught and also gives an empty map.
        val podiumOutputInfo = podiumOutputInfoFuture.get(5, TimeUnit.SECONDS) ?: return emptyMap()
        val interpreter = interpreterFuture.get(5, TimeUnit.SECONDS) ?: return emptyMap()

        // Buffers are keyed by each output's tensor index, the form runForMultipleInputsOutputs
        // expects.
        val outputs = podiumOutputInfo.values.associate {
            it.index to it.toPodiumOutput()
        }
        // An image of another height or width is resized to the model input.
        val image = if (data.height != inputSize.height || data.width != inputSize.width) {
            // A copy is resized, so the caller's image stays unchanged.
            TensorImage.createFrom(data, data.dataType).let {
                ImageProcessor.Builder()
                    .add(ResizeOp(inputSize.height, inputSize.width, ResizeOp.ResizeMethod.BILINEAR))
                    .build()
                    .process(it)
            }
        } else {
            data
        }
        interpreter.runForMultipleInputsOutputs(arrayOf(image.tensorBuffer.buffer), outputs)
        podiumOutputInfo.mapNotNull { (key, value) ->
            val output = outputs[value.index]!!
            value.getAnalysisOutput(output)?.let {
                key to it
            }
        }.toMap()
    }.getOrDefault(emptyMap())


    override fun modelName() = "podium.tflite"

    override fun onInterpreterLoaded(interpreter: Interpreter) {
        super.onInterpreterLoaded(interpreter)
        val shape = interpreter.getInputTensor(0).shape()
        // The shape is read as [batch, height, width, channels]; for example, [1, 320, 240, 3]
        // gives Size(240, 320).
        inputSize = Size(shape[2], shape[1])
    }

    fun analyzeBitmap(data: Bitmap): Map<String, AnalysisOutput> {
        val imageProcessor =
            ImageProcessor.Builder().add(
                ResizeOp(
                    inputSize.height,
                    inputSize.width,
                    ResizeOp.ResizeMethod.BILINEAR
                )
            ).build()
        var tensorImage = TensorImage(DataType.FLOAT32)
        tensorImage.load(data)
        // Resizing here matches inputSize, so analyzeData skips its own resize.
        tensorImage = imageProcessor.process(tensorImage)
        return analyzeData(tensorImage)
    }

}
