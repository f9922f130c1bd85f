package com.calnevia.live.podium

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import android.os.Looper
import android.util.Size
import com.calnevia.live.TestDevice
import com.calnevia.live.analysis.AnalysisRequest
import com.calnevia.live.analysis.entity.Analysis
import com.calnevia.live.analysis.entity.RequestResult
import com.calnevia.live.analysis.entity.Resolution
import com.calnevia.live.core.CoreInternal
import com.calnevia.live.core.PureLiveLivenessSDK
import com.calnevia.live.core.model.PureLiveAbstractMedia.PureLiveDocumentPhoto
import com.calnevia.live.core.model.PureLiveAction
import com.calnevia.live.core.model.PureLiveMediaTag
import com.calnevia.live.media.ImageHandler
import com.calnevia.live.media.NV12Image
import com.calnevia.live.media.sampleNV12To
import com.calnevia.live.podium.PodiumRulesInspector.StageType
import com.calnevia.live.podium.entity.AnalysisOutput
import com.calnevia.live.podium.entity.CaptureValue
import com.calnevia.live.podium.entity.PodiumCallback
import com.calnevia.live.podium.entity.Transformation
import com.calnevia.live.podium.utils.PodiumFilesHelper
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** On-device analysis, the podium rules and the frame conversions, behind the licence check. */
@RunWith(RobolectricTestRunner::class)
class PodiumAndOnDeviceTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        CoreInternal.applicationContext = null
        // Every licence is refused in tests, so each test starts from the state that a passed
        // check leaves.
        TestDevice.behindTheLicenceCheck()
    }

    /**
     * The model output that the rules read. The defaults are one face at x 0.5, width 0.3, with no
     * yaw.
     */
    private fun face(x: Float, width: Float = 0.3f, faces: Int = 1, yaw: Float = 0f) = mapOf<String, AnalysisOutput?>(
        "faces" to AnalysisOutput.IntOutput(faces), "face_x" to AnalysisOutput.FloatOutput(x),
        "face_width" to AnalysisOutput.FloatOutput(width), "yaw" to AnalysisOutput.FloatOutput(yaw)
    )

    @Test
    fun onDeviceAnalysesAnswerWithoutTheirModelsAndTheRequestCompletes() {
        val photos = (1..2).map { i ->
            val file = File(app.filesDir, "face$i.png")
            // A blank 64×64 image, so there is no face for the analyzers to find.
            FileOutputStream(file).use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            PureLiveDocumentPhoto(PureLiveMediaTag.PhotoSelfie, file.path)
        }
        var result: RequestResult? = null
        AnalysisRequest.Builder()
            .addAnalysis(Analysis(Analysis.Type.LIVENESS, Analysis.Mode.ON_DEVICE, photos.take(1)))
            .addAnalysis(Analysis(Analysis.Type.BIOMETRY, Analysis.Mode.ON_DEVICE, photos))
            .addAnalysis(Analysis(Analysis.Type.BIOMETRY, Analysis.Mode.ON_DEVICE, photos.take(1)))
            .build()
            .run({ result = it }, { throw it })
        val deadline = System.currentTimeMillis() + 30_000
        while (result == null && System.currentTimeMillis() < deadline) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }

        // The maker's models are not here: each analyzer gives its failing score, so both decline.
        val (liveness, biometry, single) = result!!.analysisResults
        assertEquals(Resolution.DECLINED to 1f, liveness.resolution to liveness.confidenceScore)
        assertEquals(Resolution.DECLINED to 0f, biometry.resolution to biometry.confidenceScore)
        // Biometry with a single photo fails before it runs, with the message below.
        assertEquals(Resolution.FAILED, single.resolution)
        assertEquals("Media list must consist of at least 2 elements", single.error!!.message)
        // Only on-device analyses ran, so no server folder was made.
        assertNull(result!!.folderId)
        assertEquals(Resolution.FAILED, result!!.resolution)
        // The aligned faces written on the way are not left behind.
        assertEquals(listOf("face1.png", "face2.png"), app.filesDir.list()!!.filter { it.endsWith(".png") }.sorted())
    }

    @Test
    fun rulesOfEveryActionStartOnACentredFaceAndHintAnOffCentreOne() {
        // An empty copy of the model's output description gives way to the bundled one.
        File(app.getDir("podium_rules", 0), "podium.tflite.json").writeText("")
        assertTrue(PodiumFilesHelper.getPodiumOutputInfo(app).isNotEmpty())
        for (action in PureLiveAction.values()) {
            val inspector = PodiumRulesInspector(app, PureLiveLivenessSDK.config, action)
            // The action name is the assertion message, so a failure names the action.
            assertEquals(action.name, PodiumCallback.START_CAPTURE, inspector.inspectRulesForStage(StageType.START, face(0.5f), emptyMap()).first)

            // OR union: the first failing position rule is reported, as its matching sub-rule.
            val (callback, rule) = inspector.inspectRulesForStage(StageType.START, face(0.8f), emptyMap())
            assertEquals(PodiumCallback.MESSAGE, callback)
            // A face at x 0.8 gets the shift_left hint.
            assertEquals("shift_left", rule!!.animation_key)
            // A face narrower than the default, 0.1 against 0.3, is also hinted rather than
            // started.
            assertEquals(PodiumCallback.MESSAGE, inspector.inspectRulesForStage(StageType.START, face(0.5f, width = 0.1f), emptyMap()).first)
            assertEquals(PodiumCallback.DELETE_IF_NO_FACE, inspector.inspectRulesForStage(StageType.START, face(0.5f, faces = 0), emptyMap()).first)
            // In the RESET stage, a face off to the other side restarts the capture.
            assertEquals(PodiumCallback.RESTART, inspector.inspectRulesForStage(StageType.RESET, face(0.2f), emptyMap()).first)
            // Each inspector is cancelled before the next action's inspector is made.
            inspector.cancel()
        }
    }

    @Test
    fun gestureRulesReadCapturedValuesWithTheirTransformation() {
        val inspector = PodiumRulesInspector(app, PureLiveLivenessSDK.config, PureLiveAction.HeadLeft)
        fun captured(transformation: Transformation, value: Float) =
            mapOf(CaptureValue("yaw", 10, "append", listOf(transformation)) to value)

        // For HeadLeft, a minimum yaw of -0.4 passes the gesture, while -0.1 below does not.
        assertEquals(PodiumCallback.GESTURE_SUCCESS, inspector.inspectRulesForStage(StageType.GESTURE, face(0.5f), captured(Transformation.MIN, -0.4f)).first)
        // AND union: the turn not reached yet, or captured under another transformation, fails.
        assertEquals(PodiumCallback.ACTION_TIMEOUT, inspector.inspectRulesForStage(StageType.GESTURE, face(0.5f), captured(Transformation.MIN, -0.1f)).first)
        assertEquals(PodiumCallback.ACTION_TIMEOUT, inspector.inspectRulesForStage(StageType.GESTURE, face(0.5f), captured(Transformation.MAX, -0.4f)).first)
        inspector.cancel()

        assertEquals(1f / 3, Transformation.WEIGHTED_MEAN.apply(floatArrayOf(0f, 1f, 0f)), 1e-6f)
        assertEquals(0f, Transformation.MEAN_STRONG.apply(floatArrayOf(1f, 1f)))
        assertEquals(-0.3f, Transformation.MIN.apply(floatArrayOf(-0.3f)))
        // -1.5707964 rad is -π/2. ABS_DEGREES gives 90, negated here to compare with -90; the
        // delta absorbs float rounding.
        assertEquals(-90f, Transformation.ABS_DEGREES.apply(floatArrayOf(-1.5707964f)).unaryMinus(), 1e-3f)
    }

    /** An NV12 frame in a camera image: planes Y, U (pairs from offset 0) and V (from offset 1). */
    private class Frame(private val w: Int, private val h: Int, val nv12: ByteArray, private val crop: Rect = Rect(0, 0, w, h)) : Image() {
        /**
         * One buffer for all planes. Each plane duplicates it, so their positions don't interfere.
         */
        private val whole = ByteBuffer.allocateDirect(nv12.size).put(nv12)
        private fun plane(offset: Int, pixelStride: Int) = object : Plane() {
            // All planes share row stride w: an interleaved chroma row holds w/2 pairs in w bytes.
            override fun getRowStride() = w
            override fun getPixelStride() = pixelStride
            override fun getBuffer(): ByteBuffer = whole.duplicate().position(offset).slice()
        }
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getCropRect() = crop
        /**
         * The w·h luma bytes come first. U and V read the same interleaved chroma area, one byte
         * apart, with a pixel stride of 2.
         */
        override fun getPlanes() = arrayOf(plane(0, 1), plane(w * h, 2), plane(w * h + 1, 2))
        override fun close() = Unit
    }

    @Test
    fun nv12FramesAreSampledAndConvertedToTheAnalyzerInput() {
        val w = 8
        val h = 4
        // 8×4 gives 48 bytes: 32 luma and 16 chroma. Each byte equals its index, so sampled
        // positions read off directly.
        val nv12 = ByteArray(w * h * 3 / 2) { it.toByte() }
        // Factor 1 halves both sides: 4×2 luma is 8 bytes, plus one row of 2 chroma pairs, which
        // is 4 bytes, for 12 in all.
        val sampled = ByteArray(w * h * 3 / 8)
        nv12.sampleNV12To(sampled, w, h, 1)
        // Every other luma sample of every other row, then every other chroma pair.
        assertArrayEquals(byteArrayOf(0, 2, 4, 6, 16, 18, 20, 22), sampled.copyOf(8))
        // Chroma starts at 32. Pairs at 32 and 36 come from the first chroma row only.
        assertArrayEquals(byteArrayOf(32, 33, 36, 37), sampled.copyOfRange(8, 12))

        val frame = NV12Image(Frame(w, h, nv12))
        assertArrayEquals(nv12, frame.array)
        val handler = ImageHandler()
        // A fresh handler gives null on its first conversion and the tensor on the second.
        assertNull(handler.imageToTensorImage(frame, Size(4, 2), ImageHandler.Orientation.R270))
        val tensor = handler.imageToTensorImage(frame, Size(4, 2), ImageHandler.Orientation.R270)!!
        // R270 swaps the sides, so a 4×2 request comes out 2 wide and 4 high.
        assertEquals(2 to 4, tensor.width to tensor.height)
        handler.destroy()
        // After destroy, the handler gives null.
        assertNull(handler.imageToTensorImage(frame, Size(4, 2), ImageHandler.Orientation.R270))

        // A frame cropped to its left half is copied into a camera image of the cropped size.
        val target = Frame(w / 2, h, ByteArray(w * h * 3 / 4))
        NV12Image(Frame(w, h, nv12, Rect(0, 0, w / 2, h))).copyTo(target)
        // The target's row stride is 4, so crop rows 0 (0..3) and 1 (8..11) come out packed.
        assertArrayEquals(byteArrayOf(0, 1, 2, 3, 8, 9, 10, 11), target.planes[0].buffer.let { b -> ByteArray(8).also { b.get(it) } })
    }
}
