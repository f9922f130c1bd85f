/*
 * Wraps a YUV_420_888 Image and lazily packs its crop rectangle into one array: luma first, then
 * interleaved chroma. The first read of array or swapUV builds it, using a bulk copy when the
 * chroma planes share memory and per-plane native extraction otherwise. swapUV tells whether the V
 * byte comes before the U byte. copyTo writes the packed array back into another Image's planes.
 * Instances that share one Reusable and have the same frame size share, and overwrite, the same
 * array.
 */
package com.calnevia.live.media

import android.graphics.ImageFormat
import android.media.Image

import kotlin.LazyThreadSafetyMode

class NV12Image(
    val image: Image,
    private val reusable: Reusable = Reusable()
) {
    /**
     * Keeps one output buffer and returns it while the requested size matches, so passing the same
     * instance across frames avoids new allocations.
     */
    class Reusable {
        private var lastOutput: ByteArray? = null
        fun getOutput(size: Int): ByteArray {
            return lastOutput.let {
                if (it == null || it.size != size) {
                    ByteArray(size).also { arr ->
                        lastOutput = arr
                    }
                } else it
            }
        }
    }

    /**
     * NONE mode computes the value once, on first access, without synchronization, so concurrent
     * first reads from several threads are not guarded.
     */
    private val arraySwapUV: Pair<ByteArray, Boolean> by lazy(LazyThreadSafetyMode.NONE) {
        if (image.format != ImageFormat.YUV_420_888)
            throw IllegalArgumentException("Illegal image format: ${image.format}")
        val crop = image.cropRect
        val width = crop.width()
        val height = crop.height()
        val yuv = image.planes
        val area = (width * height)

        val output = reusable.getOutput(area * 3 / 2)

        // Checks whether plane2 shares memory with plane1 shifted by one byte
        fun isInterleavedWith(plane1: Image.Plane, plane2: Image.Plane): Boolean {
            if (plane1.buffer[1] != plane2.buffer[0]) return false
            val original = plane1.buffer[1]
            val inverted = original.toInt().inv().toByte()
            try {
                plane1.buffer.put(1, inverted)
                return plane2.buffer[0] == inverted
            } catch (e: Exception) {
                return false
            } finally {
                try {
                    plane1.buffer.put(1, original)
                } catch (e: Exception) {
                }
            }
        }

        // Any crop offset or size change goes through native extraction, which writes plane 2 at
        // area and plane 1 at area+1, so the result is always reported swapped.
        val swappedUV: Boolean = if (crop.left != 0 || crop.top != 0 || width != image.width || height != image.height) {
            yuv[0].extractTo(output, 0, 1, 0, crop)
            yuv[1].extractTo(output, area + 1, 2, 1, crop)
            yuv[2].extractTo(output, area, 2, 1, crop)
            true
        } else {
            val packed =
                (yuv[0].rowStride == width && yuv[0].pixelStride == 1) &&
                        (yuv[1].rowStride == width && yuv[1].pixelStride == 2) &&
                        (yuv[2].rowStride == width && yuv[2].pixelStride == 2)

            @Suppress("LiftReturnOrAssignment")
            if (packed && isInterleavedWith(yuv[2], yuv[1])) {
                yuv[0].buffer.get(output, 0, area)
                yuv[2].buffer.get(output, area, 1)
                yuv[1].buffer.get(output, area + 1, (area / 2 - 1))
                true
            } else if (packed && isInterleavedWith(yuv[1], yuv[2])) {
                yuv[0].buffer.get(output, 0, area)
                yuv[1].buffer.get(output, area, 1)
                yuv[2].buffer.get(output, area + 1, (area / 2 - 1))
                false
            } else {
                yuv[0].extractTo(output, 0, 1, 0, crop)
                yuv[1].extractTo(output, area + 1, 2, 1, crop)
                yuv[2].extractTo(output, area, 2, 1, crop)
                true
            }
        }

        output to swappedUV
    }

    val array: ByteArray get() = arraySwapUV.first
    val swapUV: Boolean get() = arraySwapUV.second

    /**
     * The size of the crop rectangle, which is the size of the array.
     */
    val width: Int get() = image.cropRect.width()
    val height: Int get() = image.cropRect.height()
    /**
     * Image.timestamp is in nanoseconds, so dividing by 1000 gives microseconds.
     */
    val presentationTimeUs: Long get() = image.timestamp / 1000

    fun copyTo(target: Image) {
        val array = array
        val width = width
        val height = height

        array.copyPlaneTo(0, width, 1, target.planes[0], width, height)
        val area = (width * height)
        // The source offsets are chosen so U always lands in plane 1 and V in plane 2. Each chroma
        // plane is width/2 by height/2, and the last index read is exactly area*3/2-1.
        if (swapUV) {
            array.copyPlaneTo(area + 1, width, 2, target.planes[1], width / 2, height / 2)
            array.copyPlaneTo(area, width, 2, target.planes[2], width / 2, height / 2)
        } else {
            array.copyPlaneTo(area, width, 2, target.planes[1], width / 2, height / 2)
            array.copyPlaneTo(area + 1, width, 2, target.planes[2], width / 2, height / 2)
        }
    }
}
