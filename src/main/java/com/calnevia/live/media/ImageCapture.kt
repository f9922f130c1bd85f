/*
 * Receives frames drawn into an ImageReader surface, wraps each one in an NV12Image, passes it to
 * the caller's callback and then to every active recorder. Each recorder sets up an H.264
 * MediaCodec encoder. The capture thread feeds frames to it through handleImage, and a thread
 * owned by the recorder drains the encoded output into an MP4 MediaMuxer. The recorders list is
 * guarded by lock and shared between the capture thread, recordVideo and release. release stops
 * the recorders before it closes the reader and quits the thread.
 */
package com.calnevia.live.media

import android.annotation.SuppressLint
import android.graphics.ImageFormat
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import com.calnevia.live.core.ErrorHandler
import com.calnevia.live.system.PreferencesHelper
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

class ImageCapture(private val width: Int, private val height: Int, private val optimizeSemiPlanar: Boolean, onImageAvailable: (NV12Image) -> Unit) {

    /**
     * Handle returned by recordVideo; releasing it stops encoding and finishes the file.
     */
    interface Recorder {
        fun release()
    }

    companion object {
        private const val videoMimeType = "video/avc"

        /**
         * This set is subtracted from encoders when a recorder picks its codec, so on the listed
         * models an Exynos encoder can still be chosen.
         */
        @SuppressLint("InlinedApi")
        private val blacklistedEncoders = when (Build.MODEL) {
            // These models keep the Exynos encoder; all other devices skip it.
            "SM-J120F",
            "SM-J120H",
            "SM-J700H",
            "samsung SM-G920F",
            "samsung SM-A600FN" -> setOf()
            else -> setOf("OMX.Exynos.AVC.Encoder")
        }

        /**
         * Built once, when the companion is first used. It holds the names of every regular codec
         * that can encode video/avc, in MediaCodecList order.
         */
        @SuppressLint("InlinedApi")
        val encoders = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.asSequence()
                .filter { it.isEncoder && it.supportedTypes.contains(videoMimeType) }
                .map { it.name }
                .toList()

        /**
         * Starts empty and is overwritten by each RecorderImpl with the name it picked; it is
         * shared by all instances.
         */
        @SuppressLint("InlinedApi")
        var encoderName: String? = ""
    }

    /**
     * The looper of this thread runs the image listener, so onImageAvailable and every handleImage
     * call run here, one at a time.
     */
    private val captureThread = HandlerThread("ImageCapture").also(HandlerThread::start)

    /**
     * With two buffered images and acquireLatestImage, older pending frames are dropped rather
     * than queued.
     */
    @Suppress("DEPRECATION")
    private val imageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2).apply {
        val reusable = NV12Image.Reusable()
        setOnImageAvailableListener({ reader ->
            reader.acquireLatestImage()?.let { image ->
                val wrapped = NV12Image(image, reusable)
                onImageAvailable(wrapped)
                // The lock is held while every recorder encodes, so recordVideo and release wait
                // until the frame is done.
                synchronized(lock) { recorders.forEach { it.handleImage(wrapped) } }
                // The source Image is closed only after the callback and all recorders have
                // returned.
                image.close()
            }
        }, Handler(captureThread.looper))
    }

    private val lock = Object()
    /**
     * Recorders add themselves in their constructor and remove themselves in release.
     */
    private val recorders = mutableListOf<RecorderImpl>()

    val surface: Surface
        get() = imageReader.surface

    @Throws(IOException::class)
    fun recordVideo(outputFile: File, bitRate: Int, frameRate: Int, orientationHint: Int?, errorHandler: ErrorHandler): Recorder = RecorderImpl(outputFile, bitRate, frameRate, orientationHint, errorHandler)

    /**
     * toList copies the list because RecorderImpl.release removes from it; the lock is reentrant,
     * so the nested synchronized in release does not block.
     */
    fun release() {

        // Remove all recorders.
        synchronized(lock) {
            recorders.toList().forEach {
                it.release()
            }
        }

        // Remove the image reader.
        runCatching {
            imageReader.close()
        }

        // Quit last, after the reader can no longer post images to the looper.
        captureThread.quit()
    }

    @SuppressLint("InlinedApi")
    internal inner class RecorderImpl @Throws(IOException::class) constructor(
            outputFile: File,
            bitRate: Int,
            frameRate: Int,
            orientationHint: Int?,
            private val errorHandler: ErrorHandler) : Recorder, ErrorHandler {

        /**
         * Input is queued from the capture thread and output is drained on recorderThread.
         */
        private val mediaCodec: MediaCodec
        /**
         * True only if the semi-planar configure succeeded; it selects the copy path in
         * handleImage.
         */
        private val optimizeSemiPlanar: Boolean
        private val recorderThread: Thread

        init {

            // Prepare an input format.
            val inputFormat = MediaFormat.createVideoFormat(videoMimeType, width, height).apply {
                // A bitRate of zero or less leaves the key unset.
                if (bitRate > 0) {
                    setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
                }
                setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
                // A negative interval asks the encoder for a key frame only at the start.
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, -1)
            }

            // Determine which encoder to use by default and whether to use optimizeSemiPlanar.
            encoderName = (encoders - blacklistedEncoders).firstOrNull() ?: encoders.first()
            var optimizeSemiPlanar = false
            // If encoders are [OMX.Exynos.AVC.Encoder, X] and the device uses the default set, X
            // is used. If every encoder is excluded, the first one is used anyway. An empty list
            // makes first() throw.
            mediaCodec = MediaCodec.createByCodecName(encoderName!!)
            try {
                try {
                    // Semi-planar input is tried only when requested and on API levels up to 33.
                    if (this@ImageCapture.optimizeSemiPlanar && (Build.VERSION.SDK_INT <= 33)) {
                        inputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                        mediaCodec.configure(inputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                        optimizeSemiPlanar = true
                    } else {
                        inputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                        mediaCodec.configure(inputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    }
                } catch (ce: MediaCodec.CodecException) {

                    // If the configuration fails, fall back to the flexible YUV color format.
                    inputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                    // If this second configure also fails, the outer catch releases the codec and
                    // rethrows.
                    mediaCodec.configure(inputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                }
                this.optimizeSemiPlanar = optimizeSemiPlanar

                // Start the encoder.
                mediaCodec.start()
            } catch (e: Exception) {
                // A recorder that can't be built releases its codec.
                mediaCodec.release()
                // Rethrowing means the recorder is never registered and no thread starts.
                throw e
            }

            // Add the recorder.
            synchronized(lock) {
                // From here on, the capture thread may call handleImage before recorderThread
                // exists.
                recorders.add(this)
            }

            // Start the recorder thread.
            recorderThread = thread(name = "ImageCapture.Recorder") {
                val bufferInfo = MediaCodec.BufferInfo()
                // Stays null until the first data frame, so the file is opened only if something
                // gets encoded.
                var mediaMuxerAndTrack: Pair<MediaMuxer, Int>? = null
                try {
                    while (!Thread.interrupted()) {
                        // The timeout is in microseconds. Negative indices, such as try-again or a
                        // format change, are skipped.
                        val outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 10L)
                        if (outputBufferIndex >= 0) {
                            try {
                                // Codec-config and end-of-stream buffers are released without
                                // being written.
                                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM == 0) {
                                        if (mediaMuxerAndTrack == null) {
                                            // By the first data frame the codec's outputFormat is
                                            // set, so addTrack can use it.
                                            val mediaMuxer = MediaMuxer(outputFile.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                                            try {
                                                if (orientationHint != null) {
                                                    mediaMuxer.setOrientationHint(orientationHint)
                                                }
                                                val mediaMuxerTrack = mediaMuxer.addTrack(mediaCodec.outputFormat)
                                                mediaMuxer.start()
                                                mediaMuxerAndTrack = Pair(mediaMuxer, mediaMuxerTrack)
                                            } catch (e: Exception) {
                                                // Not yet stored, so the cleanup below can't reach it.
                                                mediaMuxer.release()
                                                throw e
                                            }
                                        }
                                        mediaMuxerAndTrack!!.let {
                                            val mediaMuxer = it.first
                                            val mediaMuxerTrack = it.second
                                            val byteBuffer = mediaCodec.getOutputBuffer(outputBufferIndex)!!
                                            mediaMuxer.writeSampleData(mediaMuxerTrack, byteBuffer, bufferInfo)
                                        }
                                    }
                                }
                            } finally {
                                // Every dequeued buffer goes back to the codec, even if muxing
                                // throws.
                                mediaCodec.releaseOutputBuffer(outputBufferIndex, false)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any exception ends the drain loop and is reported; the muxer is still
                    // finalised below.
                    onError(e)
                }

                // Stop the muxer.
                mediaMuxerAndTrack?.let {
                    val mediaMuxer = it.first
                    // Each step is caught on its own, so release still runs if stop fails.
                    runCatching {
                        mediaMuxer.stop()
                    }
                    runCatching {
                        mediaMuxer.release()
                    }
                }
            }
        }

        /**
         * Waits up to 10 µs for an input buffer; if none is free, this frame is not encoded.
         */
        fun handleImage(image: NV12Image) {
            try {
                val inputBufferIndex = mediaCodec.dequeueInputBuffer(10L)
                if (inputBufferIndex >= 0) {
                    if (optimizeSemiPlanar) {
                        val inputBuffer = mediaCodec.getInputBuffer(inputBufferIndex)!!
                        val position = inputBuffer.position()
                        val bytes = image.array
                        if (image.swapUV) {
                            // The NV12 array is the Y plane (2/3 of its length) followed by
                            // interleaved chroma. For 640x480 the array is 460800 bytes, Y is
                            // 307200 bytes and size / 6 is 76800.
                            inputBuffer.put(bytes, 0, bytes.size * 2 / 3)
                            inputBuffer.putPairsSwapped(bytes, bytes.size * 2 / 3, bytes.size / 6)
                        } else {
                            inputBuffer.put(bytes)
                        }
                        // The buffer is queued from its starting position with the full array
                        // length.
                        mediaCodec.queueInputBuffer(inputBufferIndex, position, bytes.size, image.presentationTimeUs, 0)
                    } else {
                        val inputBuffer = mediaCodec.getInputBuffer(inputBufferIndex)!!
                        val position = inputBuffer.position()
                        val yuvImage = mediaCodec.getInputImage(inputBufferIndex)
                        if (yuvImage != null) {
                            image.copyTo(yuvImage)
                            // For 640x480 this is 640*480*3/2 = 460800.
                            val size = image.width * image.height * 3 / 2
                            mediaCodec.queueInputBuffer(inputBufferIndex, position, size, image.presentationTimeUs, 0)
                        } else {
                            // With no input image, an empty buffer is still queued, so the index
                            // returns to the codec.
                            mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, image.presentationTimeUs, 0)
                        }
                    }
                }
            } catch (e: Exception) {
                onError(e)
            }
        }

        /**
         * Removing under the lock first stops the capture thread from feeding this codec. A second
         * call finds nothing to remove and does nothing.
         */
        override fun release() {
            val removed = synchronized(lock) {
                recorders.remove(this)
            }
            if (removed) {
                // join waits until the drain thread has stopped the muxer, before the codec is
                // stopped.
                recorderThread.interrupt()
                recorderThread.join()
                runCatching {
                    mediaCodec.stop()
                }
                runCatching {
                    mediaCodec.release()
                }
            }
        }

        /**
         * Called from the capture thread or the drain thread. It reports the error and then sets a
         * stored preference flag.
         */
        override fun onError(throwable: Throwable) {
            errorHandler.onError(throwable)
            PreferencesHelper.putBoolean(PreferencesHelper.KEY_DISABLE_EXYNOS_ENCODER, true)
        }
    }
}
