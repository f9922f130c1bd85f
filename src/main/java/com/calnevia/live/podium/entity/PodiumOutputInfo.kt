/*
 * Describes one model output tensor by index, shape and element type, whose type is read from the
 * JSON strings "float32" and "int32". toPodiumOutput allocates an empty array nested to the
 * shape's rank, with the leading dimension fixed at one. getAnalysisOutput reads an array in that
 * same layout back into an AnalysisOutput.
 */
package com.calnevia.live.podium.entity

import com.google.gson.annotations.SerializedName

internal data class PodiumOutputInfo(
    val index: Int,
    val shape: List<Int>,
    val dtype: DTYPE
) {
    enum class DTYPE {
        @SerializedName("float32")
        FLOAT_32,

        @SerializedName("int32")
        INT_32
    }

    /**
     * Only rank and trailing sizes are used. For example, int shape [1, 4] gives
     * Array(1){IntArray(4)}, and float shape [1, 6, 2] gives one block of 6 FloatArray(2) rows.
     * Any other rank gives an empty IntArray.
     */
    fun toPodiumOutput() = when(shape.size) {
        1 -> if(dtype == DTYPE.FLOAT_32) FloatArray(shape.first()) else IntArray(shape.first())
        2 -> {
            if(dtype == DTYPE.FLOAT_32) {
                Array(1) { FloatArray(shape.last()) }
            } else {
                Array(1) { IntArray(shape.last()) }
            }
        }
        3 -> {
            if(dtype == DTYPE.FLOAT_32) {
                Array(1) { Array(shape[1]) { FloatArray(shape.last()) } }
            } else {
                Array(1) { Array(shape[1]) { IntArray(shape.last()) } }
            }
        }
        else -> IntArray(0)
    }

    /**
     * For rank 2, only int rows are read: a row of size 1 becomes IntOutput, size 4 becomes
     * BoundingBox in index order, and float or other sizes give null.
     */
    fun getAnalysisOutput(data: Any): AnalysisOutput? {
        return when(shape.size) {
            1 -> {
                if(data is IntArray) {
                    AnalysisOutput.IntOutput(data.first())
                } else if(data is FloatArray) {
                    AnalysisOutput.FloatOutput(data.first())
                } else null
            }
            2 -> {
                val innerData = (data as? Array<*>)?.firstOrNull() as? IntArray
                when {
                    innerData != null && innerData.size == 1 -> {
                        AnalysisOutput.IntOutput(innerData.first())
                    }
                    innerData != null && innerData.size == 4 -> {
                        AnalysisOutput.BoundingBox(innerData[0], innerData[1], innerData[2], innerData[3])
                    }
                    else -> null
                }
            }
            // The first block must hold exactly 6 rows, otherwise the result is null. Rows that
            // are not IntArray are silently dropped by filterIsInstance.
            3 -> {
                (data as? Array<*>)?.firstOrNull()?.let { pointPairs ->
                    (pointPairs as? Array<*>)?.takeIf { it.size == 6 }
                }?.let { landmarks ->
                    AnalysisOutput.FacialLandmarks(landmarks.filterIsInstance<IntArray>())
                }
            }
            else -> null
        }
    }
}
