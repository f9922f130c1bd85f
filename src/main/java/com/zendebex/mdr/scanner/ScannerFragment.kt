package com.zendebex.mdr.scanner

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.view.doOnLayout
import androidx.fragment.app.Fragment
import com.zendebex.mdr.DocumentReaderSDK
import com.zendebex.mdr.MDRClassificationData
import com.zendebex.mdr.MDROutput
import com.zendebex.mdr.R
import com.zendebex.mdr.data.tflite.DetectionResult
import com.zendebex.mdr.data.tflite.DocumentLabels
import com.zendebex.mdr.enums.DocumentType
import com.zendebex.mdr.enums.FeedbackStatus
import com.zendebex.mdr.utils.Logger
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The live document scan that MDRScannerView shows: the camera preview under a mask with the
 * document's frame cut out, each frame analysed by DocumentScanner, and the captured pages handed
 * to the SDK's listeners and completion handler. An ID card is scanned front then back, the back
 * after go(); a passport, a visa or the MRZ page alone is one page.
 */
class ScannerFragment : Fragment() {

    private var previewView: PreviewView? = null
    private var maskView: View? = null
    private var overlayContainer: FrameLayout? = null
    private var scanner: DocumentScanner? = null
    private val analysisExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var maskRect = RectF()

    @Volatile
    private var scanning = true
    private var completed = false
    private var pageIndex = 0
    private val pages = arrayOfNulls<Bitmap>(2)
    private val pageClasses = arrayOfNulls<String>(2)
    private val timeout = Runnable { complete(FeedbackStatus.TIMEOUT, null, "Document scan timed out") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scanner = DocumentReaderSDK.tfLiteModelManager?.let { DocumentScanner(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val preview = PreviewView(context).also { previewView = it }
        val mask = View(context).also { maskView = it }
        val overlay = FrameLayout(context).also { overlayContainer = it }
        return FrameLayout(context).apply {
            addView(preview, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            addView(mask, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            addView(overlay, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.doOnLayout {
            // A landscape card frame, 90 % of the width, in the aligned document's proportions.
            val width = it.width * 0.9f
            val height = width * DocumentLabels.smallFrameSize[1] / DocumentLabels.smallFrameSize[0]
            maskRect = RectF((it.width - width) / 2, (it.height - height) / 2, (it.width + width) / 2, (it.height + height) / 2)
            showMask(R.color.mdrDocSearching)
        }
        DocumentReaderSDK.documentType?.let { DocumentReaderSDK.notifyScannerState(it, pageIndex) }
        if (DocumentReaderSDK.timeoutInSec > 0) mainHandler.postDelayed(timeout, DocumentReaderSDK.timeoutInSec * 1000)
        scanner?.markCaptureStarted()
        startCamera()
    }

    private fun startCamera() {
        val context = requireContext()
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({
            runCatching {
                val provider = providerFuture.get()
                val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView?.surfaceProvider) }
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                    .also { it.setAnalyzer(analysisExecutor, FrameAnalyzer(::analyze)) }
                provider.unbindAll()
                provider.bindToLifecycle(viewLifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            }.onFailure {
                Logger.instance.error("startCamera-> ${it.message}")
                complete(FeedbackStatus.ERROR, null, "The camera could not be started: ${it.message}")
            }
        }, ContextCompat.getMainExecutor(context))
    }

    private fun analyze(frame: ImageProxy) {
        val scanner = scanner
        if (scanner == null || !scanning || completed) return frame.close()
        scanner.analyzeFrame(
            frame,
            maskRect.width().toInt(),
            maskRect.height().toInt(),
            maskRect,
            { message, color -> onFeedback(message, color) },
            { bitmap, documentClass, _: DetectionResult -> mainHandler.post { capturePage(bitmap, documentClass) } },
            { debug -> mainHandler.post { maskView?.foreground = debug } }
        )
    }

    private fun onFeedback(messageResId: Int, colorResId: Int) {
        DocumentReaderSDK.notifyScannerFeedback(localized(messageResId))
        mainHandler.post { showMask(colorResId) }
    }

    private fun showMask(colorResId: Int) {
        val view = view ?: return
        val color = ContextCompat.getColor(view.context, colorResId)
        maskView?.background = MaskOverlayDrawable(maskRect, view.width, view.height, color)
    }

    private fun localized(resId: Int): String {
        val context = context ?: return ""
        val configuration = Configuration(context.resources.configuration).apply { setLocale(DocumentReaderSDK.locale) }
        return context.createConfigurationContext(configuration).getString(resId)
    }

    /**
     * Keeps the page, tells the listener, and either waits for go() to scan the next page or
     * finishes the scan.
     */
    private fun capturePage(page: Bitmap, documentClass: String?) {
        val documentType = DocumentReaderSDK.documentType ?: return
        if (completed || !scanning) return
        scanning = false
        pages[pageIndex] = page
        pageClasses[pageIndex] = documentClass
        DocumentReaderSDK.notifyCapture(page, pageIndex)
        val pageCount = if (documentType == DocumentType.ID_CARD && !DocumentReaderSDK.readMRZPageOnly) 2 else 1
        if (pageIndex + 1 < pageCount) {
            pageIndex++
            DocumentReaderSDK.notifyScannerState(documentType, pageIndex)
        } else {
            finishScan()
        }
    }

    /**
     * Crops the face from the first page and completes with every page as Base64 JPEG.
     */
    private fun finishScan() {
        val front = pages[0] ?: return
        FaceCropper().cropFace(front) { face ->
            analysisExecutor.execute {
                val output = MDROutput(
                    BitmapEncoder.encodeToBase64(front),
                    pages[1]?.let { BitmapEncoder.encodeToBase64(it) },
                    face?.let { BitmapEncoder.encodeToBase64(it) },
                    MDRClassificationData(docClassFront = pageClasses[0], docClassBack = pageClasses[1])
                )
                mainHandler.post { complete(FeedbackStatus.COMPLETE, output, "Document scan completed") }
            }
        }
    }

    private fun complete(status: FeedbackStatus, output: MDROutput?, message: String) {
        if (completed) return
        completed = true
        mainHandler.removeCallbacks(timeout)
        DocumentReaderSDK.notifyClient(status, output, message)
    }

    fun getOverlayContainer(): ViewGroup? = overlayContainer

    /** Captures what the preview shows now as the current page. */
    fun captureDocumentImage() {
        previewView?.bitmap?.let { capturePage(it, null) }
    }

    /** Scans the next page. */
    fun startScanning() {
        scanner?.markCaptureStarted()
        scanning = true
        showMask(R.color.mdrDocSearching)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Closing the scanner before it completed cancels the scan.
        complete(FeedbackStatus.CANCEL, null, "Document scan cancelled")
        previewView = null
        maskView = null
        overlayContainer = null
    }

    override fun onDestroy() {
        super.onDestroy()
        mainHandler.removeCallbacksAndMessages(null)
        analysisExecutor.shutdown()
    }
}
