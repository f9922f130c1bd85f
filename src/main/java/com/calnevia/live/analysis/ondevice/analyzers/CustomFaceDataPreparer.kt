/*
 * Builds the same 1×height×width×3 float tensor as BiometryDataPreparer: red, green and blue as
 * 0–255 floats, with alpha dropped. The method is marked deprecated with an empty message, so
 * callers only get a bare warning.
 */
package com.calnevia.live.analysis.ondevice.analyzers

import android.graphics.Bitmap
import android.graphics.Color

internal class CustomFaceDataPreparer {
    @Deprecated("")
    internal fun prepareData(bitmap: Bitmap): Array<Array<Array<FloatArray>>> {
        val width = bitmap.width
        val height = bitmap.height
        val input = Array(1) { Array(height) { Array(width) { FloatArray(3) } } }
        // Rows are the outer loop, so input[0][y][x] holds the pixel at column x, row y.
        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixel = bitmap.getPixel(x, y)
                // Raw channel values in [0, 255], no normalization
                input[0][y][x][0] = Color.red(pixel).toFloat()
                input[0][y][x][1] = Color.green(pixel).toFloat()
                input[0][y][x][2] = Color.blue(pixel).toFloat()
            }
        }
        return input
    }
}
