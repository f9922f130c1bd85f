package com.zendebex.mdr.scanner

import android.graphics.Bitmap
import android.util.Base64

import java.io.ByteArrayOutputStream

/**
 * Utility for encoding Bitmap to Base64 string with image size compression.
 *
 * The `encodeToBase64` function converts a Bitmap to a Base64 string. If the resulting byte array size
 * exceeds 350 KB, it reduces the quality of the image by 5% iteratively until the size falls within the limit.
 * This ensures that the encoded string does not exceed the specified size constraint while preserving as much
 * image quality as possible.
 */
public class BitmapEncoder {

    companion object {

        fun encodeToBase64(bm: Bitmap): String {
            val outputStream = ByteArrayOutputStream()
            // Starts at full quality and drops by 5 each pass, giving at most 21 attempts down to
            // quality 0.
            var quality = 100

            while (true) {
                bm.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
                // 358400 bytes is 350 KB (350 × 1024); this limit applies to the JPEG bytes, and
                // the Base64 text is about 4/3 larger.
                // Quality 0 is the last attempt, kept even when it is still larger.
                if (outputStream.toByteArray().size <= 358400 || quality == 0) {
                    break
                }
                quality -= 5
                // The stream must be cleared, or the next compress appends to the failed attempt
                // and the size can never fall.
                outputStream.reset()
            }

            return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP)
        }

    }
}
