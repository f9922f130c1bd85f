package com.zendebex.mdr

import android.content.Context
import android.graphics.Bitmap
import android.view.ViewGroup
import com.zendebex.mdr.command.ConfigurationVerifier
import com.zendebex.mdr.data.model.MDRLicenseConfig
import com.zendebex.mdr.data.tflite.TFLiteModelManager
import com.zendebex.mdr.enums.DocumentType
import com.zendebex.mdr.enums.FeedbackStatus
import com.zendebex.mdr.handler.DocumentDetectionHandler
import com.zendebex.mdr.handler.DocumentReaderCompletionHandler
import com.zendebex.mdr.handler.DocumentScanStateListener
import com.zendebex.mdr.handler.MDRInitializationHandler
import com.zendebex.mdr.scanner.DocumentDetector
import com.zendebex.mdr.scanner.MDRScannerView
import com.zendebex.mdr.utils.Logger
import org.opencv.android.OpenCVLoader
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Singleton entry point of the Mobile Document Reader (MDR) SDK.
 * Manages the initialization, license validation, document classification, and scanning lifecycle.
 */
object DocumentReaderSDK {

    private var documentReaderIsInitialized = false
    internal var documentType: DocumentType? = null
    private var forceMRZ = false
    internal var readMRZPageOnly = false
    internal var hintImage: List<Bitmap>? = null
    private var documentScanStateListener: DocumentScanStateListener? = null
    private var documentReaderCompletion: DocumentReaderCompletionHandler? = null
    private var mdrScannerView: MDRScannerView? = null
    private var scannerStart = 0L
    private var enableManualCapture: Boolean = false
    internal var timeoutInSec = 0L
    internal var strokeWidth = 8
    var version: MDRVersion? = null
        private set
    private var enableAutoCapture = true
    internal var locale: Locale = Locale.ENGLISH
    /**
     * Locale.ROOT keeps month names fixed no matter what the device language is, so the expiry
     * text is always formatted the same way.
     */
    private val dateFormat = SimpleDateFormat("dd MMM, yyyy", Locale.ROOT)

    internal const val SDK_VERSION = "6.3.0"
    internal var hintAnimationDuration = 1500L

    private val executionCommand = ConfigurationVerifier()
    internal var tfLiteModelManager: TFLiteModelManager? = null

    /**
     * Checks if the MDR SDK has been successfully initialized and is ready for use.
     */
    val documentReaderIsReady: Boolean
        get() = documentReaderIsInitialized

    /**
     * Captures the current camera frame during a manual capture session.
     */
    @Deprecated("This function will be removed")
    private fun captureDocument() {
        Logger.instance.debug("invoked")
        // Capture goes through only when manual capture has been turned on. Otherwise the call is
        // just logged.
        if (enableManualCapture) {
            mdrScannerView?.capture()
        } else
            Logger.instance.debug("captureDocument-> enable manual capture option before invoking captureDocument()")
    }

    /**
     * Toggles whether the document should be automatically captured once detected.
     */
    @Deprecated("This function will be removed")
    private fun enableAutoCapture(enable: Boolean) {
        this.enableAutoCapture = enable
    }

    /**
     * Enables or disables manual capture.
     */
    @Deprecated("This function will be removed")
    private fun enableManualCapture(isEnable: Boolean) {
        Logger.instance.debug("invoked")
        this.enableManualCapture = isEnable
    }

    /**
     * Loads OpenCV, logs whether it succeeded and returns that.
     */
    private fun initOpenCV(): Boolean {
        Logger.instance.debug("invoked")
        val loaded = OpenCVLoader.initDebug()
        if (loaded)
            Logger.instance.debug("initOpenCV() OpenCV initialization successful.")
        else
            Logger.instance.debug("initOpenCV() OpenCV initialization failed!.")
        return loaded
    }

    /**
     * Clears the completion handler and the scan state listener.
     */
    private fun resetDocumentReader() {
        Logger.instance.debug("invoked")
        documentReaderCompletion = null
        documentScanStateListener = null
    }

    /**
     * Internal helper to update global initialization state tracking.
     */
    private fun setDocumentReaderIsReady(documentReaderIsReady: Boolean) {
        this.documentReaderIsInitialized = documentReaderIsReady
    }

    /**
     * Sets the SDK version along with the formatted license expiry date, if any.
     */
    private fun setVersion(expiry: Calendar?) {
        version = if (expiry == null) {
            MDRVersion(SDK_VERSION)
        } else {
            val formatDate = dateFormat.format(expiry.time)
            MDRVersion(SDK_VERSION, formatDate)
        }
    }

    /**
     * Classifies the document type from a provided bitmap image.
     *
     * @param context Application context
     * @param image Image bitmap to classify
     * @param completionHandler Detection result callback handler
     */
    fun classifyDocument(
        context: Context,
        image: Bitmap,
        completionHandler: DocumentDetectionHandler
    ) {
        Logger.instance.debug("invoked")
        if (documentReaderIsReady) {
            // The non-null assertion holds because the ready flag is set only after
            // tfLiteModelManager has been assigned.
            DocumentDetector(tfLiteModelManager!!).detect(context, image, completionHandler)
        } else {
            Logger.instance.error("showDocumentReader-> The sdk is not initialized, initialize sdk before showing document reader.")
            // This error path answers synchronously on the caller's thread, while scan results are
            // posted through the scanner view.
            completionHandler.onCompleted(
                FeedbackStatus.ERROR,
                null,
                "The sdk is not initialized, initialize sdk before showing document reader.",
                null
            )
        }
    }

    /**
     * Removes the scanner view.
     */
    fun closeDocumentReader() {
        Logger.instance.debug("invoked")
        mdrScannerView?.removeView()
    }

    /**
     * Retrieves the UI overlay layer from the active scanner instance.
     */
    fun getScannerOverlayView(): ViewGroup? {
        return mdrScannerView?.getOverlayView()
    }

    /**
     * Forwards the go signal to the scanner view.
     */
    fun go() {
        Logger.instance.debug("invoked")
        mdrScannerView?.go()
    }

    /**
     * Initializes the MDR SDK with the provided license configuration.
     * Verifies the configuration and the license expiry, then loads OpenCV and the models.
     *
     * @param context Context used to read the assets
     * @param configuration The license configuration
     * @param initializationHandler Receives the initialization result
     */
    fun initializeDocumentReader(
        context: Context,
        configuration: MDRLicenseConfig?,
        initializationHandler: MDRInitializationHandler?
    ) {
        // The tag carries the SDK version so every later log line from this run can be matched to
        // the build that wrote it.
        Logger.instance.setTag("v$SDK_VERSION")
        Logger.instance.logDeviceInfo()
        Logger.instance.debug("invoked")
        // A null configuration throws IllegalArgumentException instead of reporting through the
        // handler, so the handler is never called in that case.
        requireNotNull(configuration) { "SDK initialize called with null configuration data." }
        val initValue = configuration.data
        var isInitiationError = false
        val errorValue = executionCommand.verifyConfiguration(context, initValue)
        var failureMessage = errorValue
        // Only the exact string "OK" counts as success; any other value is passed on unchanged as
        // the failure message.
        if (errorValue == "OK") {
            // A null expiry means the license is not valid. The version is set before that check,
            // so it is filled in even when initialization fails.
            val licenseExpiryData = executionCommand.verifyLicense()
            setVersion(licenseExpiryData)
            if (licenseExpiryData != null) {
                Logger.instance.debug("initializeDocumentReader() license is valid")
                if (initOpenCV()) {
                    val assets = context.assets
                    // Models are loaded only after the license passes, so tfLiteModelManager stays
                    // null until the first successful initialization.
                    tfLiteModelManager = TFLiteModelManager(assets)
                    tfLiteModelManager?.initializeModels()
                    // The ready flag is set only on this path; classifyDocument and showDocumentReader
                    // rely on it to know tfLiteModelManager exists.
                    setDocumentReaderIsReady(true)
                } else {
                    // Scanning needs OpenCV, so the SDK is not ready without it.
                    isInitiationError = true
                    failureMessage = "OpenCV initialization failed"
                }
            } else {
                isInitiationError = true
                failureMessage = "Document reader license expired"
                Logger.instance.debug("initializeDocumentReader() license is expired")
            }
        } else {
            isInitiationError = true
        }
        if (isInitiationError) {
            // A failed retry clears the ready flag even if an earlier call had succeeded, which
            // blocks scanning until a later call succeeds.
            setDocumentReaderIsReady(false)
            initializationHandler?.onInitialisationCompleted(false, failureMessage)
        } else {
            initializationHandler?.onInitialisationCompleted(true, "Initiation success")
        }
    }

    /**
     * Whether auto capture is enabled.
     */
    @Deprecated("This function will be removed")
    internal fun isAutoCaptureEnabled(): Boolean {
        return enableAutoCapture
    }

    /**
     * Posts the captured image to the scan state listener.
     */
    internal fun notifyCapture(image: Bitmap, pageIndex: Int) {
        Logger.instance.debug("invoked")
        mdrScannerView?.post {
            // documentType is set before any scan starts and is not cleared by
            // resetDocumentReader, so the assertion holds after showDocumentReader.
            documentScanStateListener?.onImageCaptured(image, documentType!!, pageIndex)
        }
    }

    /**
     * Logs the scan duration, removes the scanner view on cancel, timeout or error,
     * and posts the result to the completion handler.
     */
    internal fun notifyClient(action: FeedbackStatus, mdrOutput: MDROutput?, message: String) {
        Logger.instance.debug("invoked")
        // The handler is captured now, so a later reset or new scan does not redirect this result
        // to a different handler.
        val completion = documentReaderCompletion
        when (action) {
            // COMPLETE leaves the scanner view in place; only CANCEL, TIMEOUT and ERROR remove it.
            FeedbackStatus.CANCEL -> {
                Logger.instance.debug("CANCELED in: ${System.currentTimeMillis() - scannerStart} ms")
                mdrScannerView?.removeView()
            }

            FeedbackStatus.COMPLETE -> {
                Logger.instance.debug("COMPLETED in: ${System.currentTimeMillis() - scannerStart} ms")
            }

            FeedbackStatus.TIMEOUT -> {
                Logger.instance.debug("TIMEOUT in: ${System.currentTimeMillis() - scannerStart} ms")
                mdrScannerView?.removeView()
            }

            FeedbackStatus.ERROR -> {
                mdrScannerView?.removeView()
                Logger.instance.debug("ERROR in: ${System.currentTimeMillis() - scannerStart} ms")
            }
        }
        // With no scanner view set, post is never reached and the completion handler is not
        // called.
        mdrScannerView?.post {
            completion?.onCompleted(action, mdrOutput, message)
        }
    }

    /**
     * Posts a feedback message to the scan state listener.
     */
    internal fun notifyScannerFeedback(message: String) {
        Logger.instance.debug("invoked")
        mdrScannerView?.post {
            documentScanStateListener?.feedbackMessage(message)
        }
    }

    /**
     * Posts a state change to the scan state listener.
     */
    internal fun notifyScannerState(documentType: DocumentType, pageIndex: Int) {
        Logger.instance.debug("invoked")
        mdrScannerView?.post {
            documentScanStateListener?.onStateChange(documentType, pageIndex)
        }
    }

    /**
     * Sets the hint animation duration, at least 800 ms.
     */
    fun setHintAnimationDuration(duration: Long) {
        // Values below 800 ms are raised to 800, so 500 becomes 800 and 2000 stays 2000.
        hintAnimationDuration = if (duration < 800L)
            800L else duration
    }

    /**
     * Sets the locale.
     */
    fun setLanguage(locale: Locale) {
        Logger.instance.debug("invoked-> language: ${locale.language}")
        this.locale = locale
    }

    /**
     * Stores the view that hosts the scanner.
     */
    fun setMdrScannerView(view: MDRScannerView) {
        Logger.instance.debug("invoked")
        this.mdrScannerView = view
    }

    /**
     * Enables or disables SDK logging.
     */
    fun setSDKEnableLogs(enableLogs: Boolean) {
        Logger.instance.setEnabled(enableLogs)
    }

    /**
     * Sets the stroke width.
     */
    fun setStrokeWidth(width: Int) {
        Logger.instance.debug("invoked")
        this.strokeWidth = width
    }

    /**
     * Sets the scan timeout in seconds.
     */
    fun setTimeout(timeoutInSec: Long) {
        Logger.instance.debug("invoked")
        this.timeoutInSec = timeoutInSec
    }

    /**
     * Starts a scan of the given document type.
     */
    @JvmOverloads
    fun showDocumentReader(
        context: Context?,
        documentType: DocumentType?,
        forceMRZ: Boolean = false,
        readMRZPageOnly : Boolean = false,
        hintImages: List<Bitmap>? = null,
        documentScanStateListener: DocumentScanStateListener?,
        documentReaderCompletionHandler: DocumentReaderCompletionHandler?
    ) {
        Logger.instance.debug("invoked")
        // The old listeners are cleared before the argument checks. A call that fails validation
        // still leaves the previous scan with no listeners.
        resetDocumentReader()
        requireNotNull(context) { "Context cannot be null." }
        requireNotNull(documentType) { "DocumentType cannot be null." }
        requireNotNull(documentScanStateListener) { "DocumentScanStateListener cannot be null." }
        requireNotNull(documentReaderCompletionHandler) { "DocumentReaderCompletionHandler cannot be null." }
        // The view has to be set first because every scanner callback is posted through it.
        requireNotNull(mdrScannerView) { "MDRScannerView cannot be null, set MDRScannerView by calling 'DocumentReaderSDK.setMdrScannerView(view)'" }
        if (documentReaderIsReady) {
            this@DocumentReaderSDK.documentType = documentType
            this@DocumentReaderSDK.forceMRZ = forceMRZ
            this@DocumentReaderSDK.readMRZPageOnly = readMRZPageOnly
            this@DocumentReaderSDK.hintImage = hintImages
            this@DocumentReaderSDK.documentScanStateListener = documentScanStateListener
            this@DocumentReaderSDK.documentReaderCompletion = documentReaderCompletionHandler
            // This start time is the base for the durations logged in notifyClient.
            scannerStart = System.currentTimeMillis()
            mdrScannerView?.startDocumentScan()
        } else {
            Logger.instance.error("showDocumentReader-> The sdk is not initialized, initialize sdk before showing document reader.")
            documentReaderCompletionHandler.onCompleted(
                FeedbackStatus.ERROR,
                null,
                "The sdk is not initialized, initialize sdk before showing document reader."
            )
        }
    }
}
