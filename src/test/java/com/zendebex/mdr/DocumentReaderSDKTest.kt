package com.zendebex.mdr

import android.Manifest
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.zendebex.mdr.data.model.MDRLicenseConfig
import com.zendebex.mdr.data.tflite.TFLiteModelManager
import com.zendebex.mdr.enums.DocumentClassType
import com.zendebex.mdr.enums.DocumentType
import com.zendebex.mdr.enums.FeedbackStatus
import com.zendebex.mdr.handler.DocumentDetectionHandler
import com.zendebex.mdr.handler.DocumentReaderCompletionHandler
import com.zendebex.mdr.handler.DocumentScanStateListener
import com.zendebex.mdr.handler.MDRInitializationHandler
import com.zendebex.mdr.scanner.MDRScannerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.android.OpenCVLoader
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/**
 * The document reader's jobs. No configuration passes its checks here, so readiness is set by
 * reflection where a test needs the steps behind it.
 */
@RunWith(RobolectricTestRunner::class)
class DocumentReaderSDKTest {

    private val app = RuntimeEnvironment.getApplication()
    private val completions = mutableListOf<Pair<FeedbackStatus, String>>()
    private val states = mutableListOf<Pair<DocumentType, Int>>()

    private val completion = object : DocumentReaderCompletionHandler {
        override fun onCompleted(feedbackStatus: FeedbackStatus, mdrOutput: MDROutput?, message: String) {
            completions += feedbackStatus to message
        }
    }
    private val scanState = object : DocumentScanStateListener {
        override fun feedbackMessage(message: String) = Unit
        override fun onStateChange(documentType: DocumentType, pageIndex: Int) { states += documentType to pageIndex }
        override fun onImageCaptured(image: Bitmap, documentType: DocumentType, pageIndex: Int) = Unit
    }

    /**
     * DocumentReaderSDK is a single object, so each test starts it not ready.
     */
    @Before
    fun notReady() = setReady(false)

    /** What the configuration and expiry checks leave behind when they pass: OpenCV and the models loaded. */
    private fun behindTheChecks() {
        assertTrue(OpenCVLoader.initDebug())
        DocumentReaderSDK.tfLiteModelManager = TFLiteModelManager(app.assets).apply { initializeModels() }
        setReady(true)
    }

    private fun setReady(ready: Boolean) = DocumentReaderSDK::class.java.getDeclaredField("documentReaderIsInitialized")
        .apply { isAccessible = true }.set(DocumentReaderSDK, ready)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun hintAnimationLastsAtLeast800Milliseconds() {
        // Durations below 800 ms are raised to 800. Longer ones are kept as given.
        DocumentReaderSDK.setHintAnimationDuration(500)
        assertEquals(800L, DocumentReaderSDK.hintAnimationDuration)
        DocumentReaderSDK.setHintAnimationDuration(2000)
        assertEquals(2000L, DocumentReaderSDK.hintAnimationDuration)
    }

    @Test
    fun initializationRefusesAConfigurationNoCheckAccepts() {
        // Starting ready shows that a failed retry clears the flag.
        setReady(true)
        var answer: Pair<Boolean, String>? = null
        DocumentReaderSDK.initializeDocumentReader(app, MDRLicenseConfig("not-a-configuration"), object : MDRInitializationHandler {
            override fun onInitialisationCompleted(status: Boolean, message: String) { answer = status to message }
        })

        assertEquals(false to "INVALID_CONFIGURATION", answer)
        assertFalse("a failed retry clears the ready flag", DocumentReaderSDK.documentReaderIsReady)
        // A null configuration throws instead of answering through the handler.
        assertThrows(IllegalArgumentException::class.java) { DocumentReaderSDK.initializeDocumentReader(app, null, null) }
    }

    @Test
    fun classifyDocumentAnswersErrorUntilReadyThenAClassOrNoDocument() {
        val answers = mutableListOf<List<Any?>>()
        val handler = object : DocumentDetectionHandler {
            override fun onCompleted(feedbackStatus: FeedbackStatus, document: DocumentClassType?, message: String, croppedDoc: Bitmap?) {
                answers += listOf(feedbackStatus, document, message, croppedDoc)
            }
        }
        // An 800x500 dark page holding a 600x340 white rectangle gives the detector an edge to
        // find.
        val page = Bitmap.createBitmap(800, 500, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.DKGRAY)
            for (x in 100 until 700) for (y in 80 until 420) setPixel(x, y, Color.WHITE)
        }

        // When not ready, the answer is ERROR and it comes at once.
        DocumentReaderSDK.classifyDocument(app, page, handler)
        assertEquals(FeedbackStatus.ERROR, answers.single()[0])

        behindTheChecks()
        DocumentReaderSDK.classifyDocument(app, page, handler)
        // Classification runs off the main thread, so the test polls for up to a minute and idles
        // the main looper in case the answer is posted there.
        val deadline = System.currentTimeMillis() + 60_000
        while (answers.size < 2 && System.currentTimeMillis() < deadline) { Thread.sleep(50); idle() }

        val (status, document, message, image) = answers[1]
        // Which branch a blank page takes depends on the models, so any of the three outcomes is
        // accepted. A classified crop is always 1440x920, whatever size the input is.
        when {
            status == FeedbackStatus.ERROR -> assertEquals(listOf(null, "No document found", null), listOf(document, message, image))
            document == DocumentClassType.UNKNOWN -> assertEquals(listOf(FeedbackStatus.COMPLETE, "", null), listOf(status, message, image))
            else -> {
                assertEquals(FeedbackStatus.COMPLETE, status)
                assertTrue(message as String, message.startsWith("Score: "))
                assertEquals(listOf(1440, 920), (image as Bitmap).let { listOf(it.width, it.height) })
            }
        }
    }

    @Test
    fun liveScanShowsOverlayAndEndsThroughTheHandlerOnCloseOrTimeout() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The view sits in a context wrapped twice around the activity, as in a themed layout.
        val scannerView = MDRScannerView(ContextWrapper(ContextWrapper(activity))).apply { id = View.generateViewId() }
        activity.setContentView(scannerView)
        // The view is registered before showDocumentReader, which opens the scan in it.
        DocumentReaderSDK.setMdrScannerView(scannerView)

        // When not ready, the failure comes through the completion handler, not as an exception.
        DocumentReaderSDK.showDocumentReader(app, DocumentType.ID_CARD, documentScanStateListener = scanState, documentReaderCompletionHandler = completion)
        assertEquals(FeedbackStatus.ERROR, completions.single().first)

        // Robolectric's camera stands in for the device's back camera.
        val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(camera).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(0))
            set(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(ImageFormat.YUV_420_888, Size(640, 480))
                    .addOutputSize(PRIVATE_FORMAT, Size(640, 480))
                    .build()
            )
        }
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", camera)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        behindTheChecks()
        // This drops the ERROR left by the attempt made before the SDK was ready.
        completions.clear()

        DocumentReaderSDK.showDocumentReader(activity, DocumentType.ID_CARD, documentScanStateListener = scanState, documentReaderCompletionHandler = completion)
        idle()
        assertNotNull(DocumentReaderSDK.getScannerOverlayView())
        // Showing the reader reports the document's first page, index 0.
        assertEquals(listOf(DocumentType.ID_CARD to 0), states)
        DocumentReaderSDK.go()
        DocumentReaderSDK.closeDocumentReader()
        idle()
        // Closing ends the scan as cancelled and removes the overlay.
        assertEquals(listOf(FeedbackStatus.CANCEL to "Document scan cancelled"), completions)
        assertNull(DocumentReaderSDK.getScannerOverlayView())

        completions.clear()
        DocumentReaderSDK.setTimeout(1)
        DocumentReaderSDK.showDocumentReader(activity, DocumentType.PASSPORT, documentScanStateListener = scanState, documentReaderCompletionHandler = completion)
        idle()
        // Advancing the looper two seconds passes the timeout of 1, so the scan ends through the
        // handler as timed out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(listOf(FeedbackStatus.TIMEOUT to "Document scan timed out"), completions)
    }

    private companion object {
        /** The HAL format that the camera's PRIVATE (preview) streams use. */
        const val PRIVATE_FORMAT = 34
    }
}
