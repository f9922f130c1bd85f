/*
 * Runs a TensorFlow Lite model with two outputs on one bitmap at a time and passes the raw outputs
 * to DetectionPostprocessor along with the thresholds. initInterpreter must run first, because
 * detect reads lateinit fields that only that method sets. The output arrays are allocated once
 * and are overwritten by every detect call.
 */
package com.zendebex.mdr.data.tflite

import android.content.res.AssetManager
import android.graphics.Bitmap
import java.io.FileInputStream
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.common.ops.CastOp
import org.tensorflow.lite.support.common.ops.NormalizeOp
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage

class YoloDetector(
    private var modelName: String,
    private var imgsz: Int,
    private val numClasses: Int,
    private val assetManager: AssetManager,
    private var scoreThreshold: Float,
    private var nmsThreshold: Float,
    private var nThreads: Int
) {
    private lateinit var interpreter: Interpreter
    private lateinit var inputTensor: TensorImage
    private lateinit var outputMap: Map<Int, Any>
    private lateinit var output0: Array<Array<FloatArray>>
    private lateinit var output1: Array<Array<Array<FloatArray>>>

    private var frameCount = 0
    private var lastFrameTime = System.currentTimeMillis()

    /**
     * NormalizeOp(0, 255) maps each pixel value v to v / 255, so 255 becomes 1.0 and 51 becomes
     * 0.2.
     */
    private val imageProcessor = ImageProcessor.Builder()
        .add(NormalizeOp(0.0f, 255.0f))
        .add(CastOp(DataType.FLOAT32))
        .build()

    fun detect(bitmap: Bitmap, originalShape: IntArray): DetectionResult {
        inputTensor = TensorImage(DataType.FLOAT32)
        inputTensor.load(bitmap)
        // The interpreter writes its results into output0 and output1 through outputMap and
        // returns no new arrays.
        interpreter.runForMultipleInputsOutputs(
            arrayOf(imageProcessor.process(inputTensor).buffer), outputMap
        )


        // The counter goes from 1 to 9, then on the tenth call resets to 0 and records the time.
        frameCount++
        if (frameCount % 10 == 0) { // reset the counter every 10 frames
            frameCount = 0
            lastFrameTime = System.currentTimeMillis()
        }


        // Index 0 selects the single batch entry of each output.
        return DetectionPostprocessor.postprocess(
            output0[0], output1[0],
            imgsz, originalShape, numClasses, scoreThreshold, nmsThreshold
        )
    }


    // Initialize interpreter with AssetManager
    fun initInterpreter() {
        // This call is outside the try, so an error while opening or mapping the asset propagates
        // as is and is not wrapped in RuntimeException.
        val model = loadModelFile(assetManager, modelName)
        try {
            val options = Interpreter.Options()
            options.setNumThreads(nThreads)
            try {
                interpreter = Interpreter(model, options)
            } catch (e: Exception) {
                // Retry once with fresh options if creation fails
                val cpuOptions = Interpreter.Options().apply {
                    setNumThreads(nThreads)
                }
                interpreter = Interpreter(model, cpuOptions)
            }
            // Output tensor shapes
            val shape0 = interpreter.getOutputTensor(0).shape()
            val shape1 = interpreter.getOutputTensor(1).shape()
            // Allocate output arrays
            output0 = arrayOf(Array(shape0[1]) { FloatArray(shape0[2]) })
            output1 = arrayOf(Array(shape1[1]) { Array(shape1[2]) { FloatArray(shape1[3]) } })
            outputMap = mapOf(0 to output0, 1 to output1)
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }

    // Memory-mapped model loading
    private fun loadModelFile(assets: AssetManager, modelName: String): MappedByteBuffer {
        // openFd works only for assets stored uncompressed. startOffset and declaredLength select
        // this asset's bytes within the containing file.
        val fd = assets.openFd(modelName)
        val inputStream = FileInputStream(fd.fileDescriptor)
        // The mapping stays valid once the stream and the descriptor are closed.
        return inputStream.channel.map(FileChannel.MapMode.READ_ONLY, fd.startOffset, fd.declaredLength)
            .also { inputStream.close(); fd.close() }
    }


}
