package com.zendebex.mdr.scanner

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class DocumentOutputTest {

    @Test
    fun encodedJpegStaysUnder350KilobytesForALargeDetailedPage() {
        // A fixed seed makes the noise, and so the JPEG size, repeatable.
        val random = Random(7)
        val page = Bitmap.createBitmap(1440, 920, Bitmap.Config.ARGB_8888).apply {
            // Random noise is the hardest content for JPEG to shrink; OR-ing with Color.BLACK sets
            // alpha to 0xFF, so every pixel is opaque.
            setPixels(IntArray(width * height) { random.nextInt() or Color.BLACK }, 0, width, 0, 0, width, height)
        }

        val jpeg = Base64.decode(BitmapEncoder.encodeToBase64(page), Base64.NO_WRAP)

        // 358400 bytes is 350 x 1024.
        assertTrue(jpeg.size in 1..358400)
        // FF D8 is the JPEG start-of-image marker.
        assertEquals(0xFF.toByte(), jpeg[0])
        assertEquals(0xD8.toByte(), jpeg[1])
    }

    @Test
    fun faceCropperDeliversNoCropWhenThePageHasNoFace() {
        val page = Bitmap.createBitmap(801, 500, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        // This sentinel is not null, so a null delivery can be told apart from no delivery at all.
        var delivered: Any? = "nothing yet"

        FaceCropper().cropFace(page) { delivered = it }
        val deadline = System.currentTimeMillis() + 5000
        while (delivered == "nothing yet" && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            // A callback posted to the main looper runs in Robolectric only when that looper is
            // idled.
            shadowOf(Looper.getMainLooper()).idle()
        }

        assertNull(delivered)
    }
}
