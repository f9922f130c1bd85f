package com.zendebex.mdr.data.tflite

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.util.Log
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.common.ops.CastOp
import org.tensorflow.lite.support.common.ops.NormalizeOp
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage
import java.io.FileInputStream
import java.io.IOException
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

/** This class is used to load and run the tflite model for the classification task. */
class TFLiteClassifier(
    private var modelName: String,
    private val assetManager: AssetManager,
    private var numberThreads: Int
) {
    private lateinit var interpreter: Interpreter
    private lateinit var output: Array<FloatArray>
    private val logTag = "TFLiteClassModel"
    private lateinit var inputTensor: TensorImage
    /**
     * Maps 0..255 to 0..1 by dividing by 255, so 128 becomes about 0.502.
     */
    private val imageProcessor = ImageProcessor.Builder()
        .add(NormalizeOp(0f, 255f)) // normalise RGB values to [0..1]
        .add(
            CastOp(DataType.FLOAT32)
        )
        .build()

    /** Load the model contents from the asset file. */
    @Throws(IOException::class)
    private fun loadModelFile(assetManager: AssetManager, modelPath: String): MappedByteBuffer {
        val fileDescriptor = assetManager.openFd(modelPath)
        val inputStream = FileInputStream(fileDescriptor.fileDescriptor)
        val fileChannel = inputStream.channel
        // The asset may sit at an offset inside the APK, so only the declared range is mapped.
        val startOffset = fileDescriptor.startOffset
        val declaredLength = fileDescriptor.declaredLength
        // The mapping stays valid once the stream and the descriptor are closed.
        return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength)
            .also { inputStream.close(); fileDescriptor.close() }
    }

    /** Initialize the interpreter and load the model into memory. */
    @Throws(IOException::class)
    fun initialize() {

        val tfliteModel = loadModelFile(assetManager, modelName)
        try {
            val opt = Interpreter.Options()
            opt.setNumThreads(numberThreads)
            interpreter = Interpreter(tfliteModel, opt)

            val outputTensor = interpreter.getOutputTensor(0)
            Log.i(logTag,"OUTPUT_TENSOR_SHAPE 0: ${outputTensor.shape().contentToString()}")

            // Sized from dimension 1 of the output shape, so a [1, N] output is expected. The
            // buffer is reused, and each classify call overwrites the array returned by the
            // previous one.
            output = arrayOf(FloatArray(outputTensor.shape()[1]))
            Log.i(logTag, "TFLite Classifier INITIALIZED")
        } catch (e: Exception) {
            Log.e(logTag, "TFLite failed to load model with error: ${e.message}")
            // Wrapped as unchecked, so callers catching only IOException do not catch it.
            throw RuntimeException(e)
        }
    }

    /** classify():
     *  Normalizes the Bitmap image to [0..1] as FLOAT32 data, runs the model
     *  and returns the classification output.
     * */
    fun classify(bitmap: Bitmap): FloatArray {
        // initialize must run first, or the lateinit interpreter throws. The bitmap is not resized
        // here, so it must already fit the model input.
        inputTensor = TensorImage(DataType.FLOAT32)
        inputTensor.load(bitmap)
        val processedImage = imageProcessor.process(inputTensor)

        // Run inference with processed image
        interpreter.run(processedImage.buffer, output)
        return output[0]
    }
}
