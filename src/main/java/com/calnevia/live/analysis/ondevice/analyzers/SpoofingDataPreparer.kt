/*
 * Converts a bitmap into a 1×height×width×3 byte tensor of red, green and blue, row by row. toByte
 * keeps the low 8 bits, so values above 127 wrap to negatives: 200 becomes -56 with its bit
 * pattern 0xC8 unchanged.
 */
package com.calnevia.live.analysis.ondevice.analyzers

import android.graphics.Bitmap
import android.graphics.Color

class SpoofingDataPreparer {
    internal fun prepareData(bitmap: Bitmap): Array<Array<Array<ByteArray>>> {
        val width = bitmap.width
        val height = bitmap.height
        val input = Array(1) { Array(height) { Array(width) { ByteArray(3) } } }
        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixel = bitmap.getPixel(x, y)
                // Raw channel values, truncated to bytes
                input[0][y][x][0] = Color.red(pixel).toByte()
                input[0][y][x][1] = Color.green(pixel).toByte()
                input[0][y][x][2] = Color.blue(pixel).toByte()
            }
        }
        return input
    }
}
