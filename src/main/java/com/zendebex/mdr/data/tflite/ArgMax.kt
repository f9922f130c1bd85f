package com.zendebex.mdr.data.tflite

/**
 * Score and geometry helpers over the models' outputs.
 */
object ArgMax {

    /**
     * Index of the highest score; the first one wins a tie, and an empty array gives -1.
     */
    @JvmStatic
    fun indexOfMax(scores: FloatArray): Int = scores.indices.maxByOrNull { scores[it] } ?: -1
}
