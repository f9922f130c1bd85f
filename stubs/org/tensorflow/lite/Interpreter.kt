/*
 * Stand-in for TensorFlow Lite's Interpreter, whose runtime is native and Android-only; only the
 * members that the SDKs call. The model file it is given is plain text, one tensor per line, kind
 * and shape ("input 1 416 416 3", "output 1 38 3549"; "#" starts a comment). run fills each output
 * of that layout from the input: element i of an output is the mean of the i-th of as many equal
 * slices of the input, so the answers follow the input but mean nothing more.
 */
package org.tensorflow.lite

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class Interpreter(model: ByteBuffer, options: Options = Options()) {

    class Options {
        /**
         * numThreads is only stored and run never reads it, whereas TensorFlow Lite runs inference
         * on that many threads.
         */
        var numThreads = 1
            private set

        fun setNumThreads(numThreads: Int): Options = apply { this.numThreads = numThreads }
    }

    /** A tensor's layout. */
    class TensorShape(private val shape: IntArray) {
        fun shape(): IntArray = shape.clone()

        internal fun elements() = shape.fold(1) { count, dimension -> count * dimension }
    }

    private val inputs = mutableListOf<TensorShape>()
    private val outputs = mutableListOf<TensorShape>()

    init {
        val text = ByteArray(model.remaining()).also { model.duplicate().get(it) }.toString(Charsets.UTF_8)
        text.lineSequence().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }.forEach { line ->
            val words = line.split(Regex("\\s+"))
            val shape = TensorShape(words.drop(1).map { it.toInt() }.toIntArray())
            when (words[0]) {
                "input" -> inputs += shape
                "output" -> outputs += shape
                else -> throw IllegalArgumentException("Not a stand-in model: $line")
            }
        }
        require(inputs.isNotEmpty() && outputs.isNotEmpty()) { "The model names no input or no output tensor" }
    }

    fun getInputTensor(index: Int): TensorShape = inputs[index]

    fun getOutputTensor(index: Int): TensorShape = outputs[index]

    fun run(input: Any, output: Any) = runForMultipleInputsOutputs(arrayOf(input), mapOf(0 to output))

    fun runForMultipleInputsOutputs(inputs: Array<Any>, outputs: Map<Int, Any>) {
        // Only the first input is read; TensorFlow Lite feeds every input tensor to the model.
        val values = flatten(inputs[0], this.inputs[0].elements())
        require(values.isNotEmpty()) { "Empty input" }
        outputs.forEach { (index, output) ->
            val count = this.outputs[index].elements()
            val means = FloatArray(count) { i ->
                val from = (i.toLong() * values.size / count).toInt()
                val to = maxOf(from + 1, ((i + 1L) * values.size / count).toInt())
                (from until to).fold(0f) { sum, at -> sum + values[at] } / (to - from)
            }
            // Outputs larger than the tensor are left partly unwritten and smaller ones are filled
            // as far as they go; TensorFlow Lite rejects a mismatched output shape.
            fill(output, means, 0)
        }
    }

    /** The input's values; a byte buffer holds floats when it is the size of the input tensor's floats. */
    private fun flatten(input: Any?, elements: Int): FloatArray = when (input) {
        is ByteBuffer -> input.duplicate().order(ByteOrder.nativeOrder()).let { buffer ->
            buffer.rewind()
            if (buffer.remaining() == elements * 4) FloatArray(elements) { buffer.float }
            else FloatArray(buffer.remaining()) { (buffer.get().toInt() and 0xFF).toFloat() }
        }
        is FloatBuffer -> input.duplicate().let { buffer -> buffer.rewind(); FloatArray(buffer.remaining()) { buffer.get() } }
        is FloatArray -> input
        is ByteArray -> FloatArray(input.size) { (input[it].toInt() and 0xFF).toFloat() }
        is Array<*> -> input.flatMap { flatten(it, 0).asList() }.toFloatArray()
        else -> throw IllegalArgumentException("Unsupported input ${input?.javaClass}")
    }

    /** Writes values into the output in order; returns how many it took. */
    private fun fill(output: Any?, values: FloatArray, from: Int): Int = when (output) {
        is FloatBuffer -> {
            val count = minOf(output.capacity(), values.size - from)
            for (i in 0 until count) output.put(i, values[from + i])
            count
        }
        is FloatArray -> {
            val count = minOf(output.size, values.size - from).coerceAtLeast(0)
            values.copyInto(output, 0, from, from + count)
            count
        }
        is Array<*> -> output.fold(0) { taken, item -> taken + fill(item, values, from + taken) }
        else -> throw IllegalArgumentException("Unsupported output ${output?.javaClass}")
    }
}
