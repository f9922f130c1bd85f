/*
 * Kotlin wrappers around NativeLibWrapper routines that move bytes between Image planes, byte
 * arrays and direct ByteBuffers. Each one first checks in Kotlin that buffers are direct and
 * arrays are large enough, then calls native code through checkRun. checkRun turns a false return
 * into a RuntimeException.
 */
package com.calnevia.live.media

import android.graphics.Rect
import android.media.Image

import com.calnevia.live.core.NativeLibWrapper

import java.nio.Buffer
import java.nio.ByteBuffer

private inline fun checkRun(callback: () -> Boolean) {
    if (!callback()) throw RuntimeException("JNI error")
}

fun Image.Plane.extractTo(target: ByteArray, offset: Int, stride: Int, shift: Int, crop: Rect) {
    if (!buffer.isDirect)
        throw IllegalArgumentException("Non-direct source buffer")
    // The last index written is ((w>>shift)*(h>>shift)-1)*stride+offset. For a 4x4 crop's chroma
    // with shift 1, stride 2 and offset 16, that is 22, so 23 bytes are needed.
    if (target.size < ((((crop.width() shr shift) * (crop.height() shr shift) - 1) * stride) + offset + 1))
        throw IllegalArgumentException("Invalid target array size")
    checkRun {
        NativeLibWrapper.extractPlaneCropped(
            buffer,
            rowStride, pixelStride,
            crop.left, crop.top, crop.right, crop.bottom,
            target, offset, stride, shift
        )
    }
}

fun ByteArray.copyPlaneTo(
    offset: Int,
    rowStride: Int,
    pixelStride: Int,
    target: Image.Plane,
    width: Int, height: Int
) {
    // The highest source index read is (height-1)*rowStride+offset+(width-1)*pixelStride; the
    // array must reach past it.
    if (size < (((height - 1) * rowStride) + offset + ((width - 1) * pixelStride) + 1))
        throw IllegalArgumentException("Invalid source array size")
    if (!target.buffer.isDirect)
        throw IllegalArgumentException("Non-direct target buffer")
    checkRun {
        NativeLibWrapper.copyPlane(
            this,
            offset, rowStride, pixelStride,
            target.buffer, target.rowStride, target.pixelStride,
            width, height
        )
    }
}

fun ByteBuffer.putPairsSwapped(array: ByteArray, offset: Int, count: Int) {
    if (array.size < offset + (count * 2))
        throw IllegalArgumentException("Invalid source array size")
    if (!isDirect)
        throw IllegalArgumentException("Non-direct target buffer")
    // Writing starts at the buffer's current position, so position plus count*2 must fit in
    // capacity.
    if (capacity() < position() + (count * 2))
        throw IllegalArgumentException("Invalid target buffer size")
    // After the native call the position is moved forward by count*2, through the Buffer type
    // rather than ByteBuffer's override.
    checkRun {
        NativeLibWrapper.putPairsSwapped(this, position(), array, offset, count)
    }
    (this as Buffer).position(position() + (count * 2))
}

fun ByteArray.sampleNV12To(
    target: ByteArray,
    width: Int, height: Int, sample: Int
) {
    if (size < (width * height * 3 / 2))
        throw IllegalArgumentException("Invalid source array size")
    // Example: 1920x1080 with sample 2 needs at least 480*270*3/2 = 194400 target bytes.
    if (target.size < (((width shr sample) * (height shr sample)) * 3 / 2))
        throw IllegalArgumentException("Invalid target array size")
    checkRun {
        NativeLibWrapper.sampleNV12(target, this, width, height, sample)
    }
}
