/*
 * Converts an NV12Image camera frame into a FLOAT32 TensorImage of a requested size and
 * orientation. RenderScript objects are created lazily on the first call to imageToTensorImage,
 * which then returns null, so callers must expect null and call again. Each later call picks a
 * power-of-two downsample and fills a cached byte Allocation with the NV12 bytes. It then runs the
 * YUV-to-RGB intrinsic into a cached bitmap-backed Allocation and hands that bitmap to a TF Lite
 * resize-and-rotate pipeline. destroy frees the cached allocations and bitmaps under the same
 * lock, after which conversion returns null.
 */
package com.calnevia.live.media

import android.graphics.Bitmap
import android.graphics.Canvas
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicYuvToRGB
import android.util.Size

import com.calnevia.live.core.CoreInternal

import kotlin.math.max

import org.tensorflow.lite.DataType
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.image.ops.ResizeOp
import org.tensorflow.lite.support.image.ops.Rot90Op

class ImageHandler {
    lateinit var renderScript: RenderScript
    lateinit var scriptYuvToRgb: ScriptIntrinsicYuvToRGB
    private var allocationYuv: Allocation? = null
    private var sampleArray: ByteArray? = null
    private var allocationInput: Pair<Allocation, Bitmap>? = null
    private var allocationOutput: Triple<Allocation, Bitmap, Canvas>? = null
    private var allocationTflite: Pair<Allocation?, ByteArray>? = null

    /**
     * Set once under the lock; it stops a second release and makes any later conversion end with
     * null.
     */
    private var destroyed: Boolean = false
    /**
     * Safe to call more than once. RenderScript and the intrinsic are destroyed only if a first
     * conversion call created them, and that call assigns both together.
     */
    fun destroy() {
        synchronized(this) {
            if (!destroyed) {
                destroyed = true
                allocationYuv?.destroy()
                allocationYuv = null
                allocationInput?.let {
                    it.first.destroy()
                    it.second.recycle()
                }
                allocationInput = null
                allocationOutput?.let {
                    it.first.destroy()
                    it.second.recycle()
                }
                allocationOutput = null
                allocationTflite?.first?.destroy()
                allocationTflite = null
                if (this::renderScript.isInitialized) {
                    scriptYuvToRgb.destroy()
                    renderScript.destroy()
                }
            }
        }
    }

    fun imageToTensorImage(image: NV12Image, targetSize: Size, orientation: Orientation): TensorImage? {
        // The first call only sets up RenderScript and yields no image
        if (!this::renderScript.isInitialized) {
            renderScript = RenderScript.create(CoreInternal.context.applicationContext)
            scriptYuvToRgb = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript))
            return null
        }

        try {
            // Log2 of the size ratio, rounded down: a 1920x1080 frame for a 480x270 target gives
            // 1920/480 = 4, so 2. If the frame is smaller than the target the quotient is 0,
            // highestOneBit(0) is 0, its trailing-zero count is 32, and takeIf turns that into
            // null.
            val sample = Integer.numberOfTrailingZeros(
                Integer.highestOneBit(max(image.width, image.height) / max(targetSize.width, targetSize.height))
            ).takeIf { it in 0 until 31 }

            // Largest power-of-two downsample that keeps the NV12 dimensions aligned
            val sampleBest = sample?.let {
                // Tries sample, sample/2 and so on down to 1; width must divide by 2^(s+2) and
                // height by 2^(s+1). For 1920x1080 and s=2, 1920%16 and 1080%8 are both 0, so the
                // frame shrinks to 480x270. With no match the result falls back to 0, meaning no
                // downsampling.
                generateSequence(sample) { if (it / 2 > 0) it / 2 else null }
                    .firstOrNull { 0 == image.width % (1 shl (it + 2)) && 0 == image.height % (1 shl (it + 1)) }
            } ?: 0
            val tensorSize = Size(image.width shr sampleBest, image.height shr sampleBest)

            val existArray = image.array
            val outputBitmap: Bitmap

            synchronized(this@ImageHandler) {
                // Checked inside the lock so destroy cannot free the allocations while this call
                // uses them; the exception leads to the null return below.
                if (destroyed) throw DestroyException()
                var allocInputYuv = allocationYuv
                // NV12 size is width*height luma bytes plus half that again of interleaved chroma;
                // the allocation is rebuilt only when that byte count changes.
                if (allocInputYuv == null || allocInputYuv.type.x != tensorSize.width * tensorSize.height * 3 / 2) {
                    allocInputYuv?.destroy()
                    allocInputYuv = Allocation.createSized(
                        renderScript,
                        Element.U8(renderScript),
                        tensorSize.width * tensorSize.height * 3 / 2
                    )
                    allocationYuv = allocInputYuv
                }
                if (sampleBest > 0) {
                    // Scratch buffer for the downsampled frame, kept between calls and reallocated
                    // only when the size changes.
                    val sampledArray = sampleArray.let {
                        if (it == null || it.size != tensorSize.width * tensorSize.height * 3 / 2) ByteArray(
                            tensorSize.width * tensorSize.height * 3 / 2
                        ).also { sampleArray = it } else it
                    }
                    existArray.sampleNV12To(sampledArray, image.width, image.height, sampleBest)
                    allocInputYuv.copyFrom(sampledArray)
                } else {
                    allocInputYuv.copyFrom(existArray)
                }

                val rgbPair = allocationInput.let {
                    // The bitmap and its Allocation are recreated together whenever the tensor
                    // size changes, and the old pair is released first.
                    if (it == null || it.second.width != tensorSize.width || it.second.height != tensorSize.height) {
                        it?.first?.destroy()
                        it?.second?.recycle()
                        val bmp = Bitmap.createBitmap(
                            tensorSize.width, tensorSize.height, Bitmap.Config.ARGB_8888
                        )
                        val pair = Allocation.createFromBitmap(renderScript, bmp) to bmp
                        allocationInput = pair
                        pair
                    } else it
                }
                val allocInputRgb = rgbPair.first
                outputBitmap = rgbPair.second

                scriptYuvToRgb.run {
                    // Locking the script object keeps setInput and forEach together as one step on
                    // the shared intrinsic.
                    synchronized(scriptYuvToRgb) {
                        setInput(allocInputYuv)
                        forEach(allocInputRgb)
                    }
                }
                // outputBitmap is the cached bitmap, so the next call overwrites it; it is read
                // below while the lock is still held.
                allocInputRgb.copyTo(outputBitmap)

                // ResizeOp takes height before width, so the image is targetSize before rotation;
                // either rotation then exchanges its axes.
                val imageProcessor = ImageProcessor.Builder()
                    .add(
                        ResizeOp(targetSize.height, targetSize.width, ResizeOp.ResizeMethod.BILINEAR)
                    ).add(
                        when (orientation) {
                            // Negative counts rotate clockwise: one quarter turn for R90, three
                            // for R270.
                            Orientation.R90 -> Rot90Op(-1)
                            Orientation.R270 -> Rot90Op(-3)
                        }
                    ).build()
                val tensorImage = TensorImage(DataType.FLOAT32).apply {
                    load(outputBitmap)
                }

                return imageProcessor.process(tensorImage)
            }
        } catch (_: DestroyException) {
            return null
        }
    }

    /**
     * Private signal caught in imageToTensorImage so that a destroyed handler yields a null
     * result.
     */
    private class DestroyException : Exception()

    /**
     * Each constant selects one Rot90Op in imageToTensorImage.
     */
    enum class Orientation(val value: Int, val swap: Boolean) {
        R90(90, true),
        R270(270, true)
    }
}
