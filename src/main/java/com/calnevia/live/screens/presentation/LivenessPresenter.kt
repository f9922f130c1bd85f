package com.calnevia.live.screens.presentation

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import androidx.lifecycle.LifecycleCoroutineScope
import com.calnevia.live.R
import com.calnevia.live.analysis.AnalysisRequest
import com.calnevia.live.core.Cancelable
import com.calnevia.live.core.ErrorHandler
import com.calnevia.live.core.PureLiveLivenessResultCode
import com.calnevia.live.core.PureLiveLivenessSDK
import com.calnevia.live.core.model.PureLiveAbstractMedia
import com.calnevia.live.core.model.PureLiveAction
import com.calnevia.live.exceptions.PureLiveException
import com.calnevia.live.logging.JournalEntry
import com.calnevia.live.logging.PureLiveLogger
import com.calnevia.live.media.ImageCapture
import com.calnevia.live.media.ImageHandler
import com.calnevia.live.media.NV12Image
import com.calnevia.live.podium.PodiumRulesInspector
import com.calnevia.live.podium.entity.AnalysisOutput
import com.calnevia.live.podium.entity.AnalysisResult
import com.calnevia.live.screens.LivenessAndroidView
import com.calnevia.live.screens.ResolutionHelper
import com.calnevia.live.system.FileHelper
import com.calnevia.live.utils.calculateHash
import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives the liveness screen: opens the camera, feeds its frames to the podium rules of each action
 * in turn, records each action's video, and ends the screen with the recorded media or an error.
 */
internal class LivenessPresenter private constructor(
    internal val livenessView: LivenessAndroidView
) : LivenessMVPContract.Presenter, Cancelable, ErrorHandler {

    /**
     * Set by the first shutDown, by this class or by the view; later shutDown calls are ignored.
     */
    override var shutDowned = false
    override var previewSize: Size? = null

    internal var session: CameraCaptureSession? = null

    /** Rules of the current action; null between actions. Frames arrive on the capture thread. */
    @Volatile
    internal var livenessInspector: PodiumRulesInspector? = null

    /** The online licence activation started with the check, awaited before the result is given. */
    internal var licenseActivationResult: Deferred<Result<Unit>>? = null

    private val config = PureLiveLivenessSDK.config
    private var allowDebugVisualization = livenessView.allowDebugVisualization
    private var scope: LifecycleCoroutineScope? = null
    private var actions: List<PureLiveAction> = emptyList()
    /**
     * Index into actions; it moves on only when an action finishes with a saved video.
     */
    private var actionIndex = 0
    private var actionJob: Job? = null
    /**
     * Timeouts of the current action; reset when an action finishes.
     */
    private var actionAttempts = 0
    /**
     * Timeouts over the whole check; never reset.
     */
    private var checkAttempts = 0
    private val media = mutableListOf<PureLiveAbstractMedia>()

    private var cameraThread: HandlerThread? = null
    private var cameraHandler: Handler? = null
    private var cameraDevice: CameraDevice? = null
    private var characteristics: CameraCharacteristics? = null
    private var previewSurface: Surface? = null
    private var imageCapture: ImageCapture? = null
    private val imageHandler = ImageHandler()
    /**
     * R270 unless the sensor reports an orientation of 90.
     */
    private var orientation = ImageHandler.Orientation.R270
    private var cameraStartedAt = 0L
    private var recorder: ImageCapture.Recorder? = null
    private var videoFile: File? = null

    override fun startLiveness(context: Context, actions: List<PureLiveAction>?, lifecycleCoroutineScope: LifecycleCoroutineScope) {
        scope = lifecycleCoroutineScope
        // Missing or empty actions end the screen before anything is registered or logged.
        if (actions.isNullOrEmpty()) {
            shutDown(PureLiveLivenessResultCode.NO_ACTIONS_ERROR, errorMessage = "No actions to perform")
            return
        }
        this.actions = actions
        // Held weakly so the SDK's reference doesn't keep a closed screen alive; onDestroy clears
        // it only while it still points here.
        PureLiveLivenessSDK.currentLivenessCancelable = WeakReference(this)
        PureLiveLogger.scenarioSessionId = UUID.randomUUID().toString()
        PureLiveLogger.logJournal(JournalEntry.Event.CHECK_START, JournalEntry.Context(actions = actions.map { it.name }))
        // Activation runs while the actions run, and finishCheck awaits it before giving the
        // media.
        if (PureLiveLivenessSDK.licenseManager.isOnlineLicense) {
            licenseActivationResult = PureLiveLivenessSDK.licenseManager.activateOnlineLicenseAsync()
        }
        lifecycleCoroutineScope.launch { LicenseHintCoroutine(this@LivenessPresenter)(this) }
    }

    @SuppressLint("MissingPermission")
    override fun openCamera(previewSurfaceTexture: SurfaceTexture) {
        val context = livenessView.getContext() ?: return
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val facing = if (config.useMainCamera) CameraCharacteristics.LENS_FACING_BACK else CameraCharacteristics.LENS_FACING_FRONT
        // The first camera facing the required way is used.
        val cameraId = manager.cameraIdList.firstOrNull {
            manager.getCameraCharacteristics(it)[CameraCharacteristics.LENS_FACING] == facing
        } ?: return if (config.useMainCamera) {
            shutDown(PureLiveLivenessResultCode.DEVICE_HAS_NO_MAIN_CAMERA, errorMessage = "The device has no main camera")
        } else {
            shutDown(PureLiveLivenessResultCode.DEVICE_HAS_NO_FRONT_CAMERA, errorMessage = "The device has no front camera")
        }
        val characteristics = manager.getCameraCharacteristics(cameraId).also { characteristics = it }
        val streams = characteristics[CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP]
        // Without a usable YUV size the check ends here, before any thread is started.
        val videoSize = ResolutionHelper.getOptimalVideoSize(streams?.getOutputSizes(ImageFormat.YUV_420_888), config.resolution)
            ?: return shutDown(PureLiveLivenessResultCode.DEVICE_CAMERA_CONFIGURATION_NOT_SUPPORTED, errorMessage = "No video size")
        val display = context.resources.displayMetrics
        val preview = ResolutionHelper.getOptimalPreviewSize(
            streams?.getOutputSizes(SurfaceTexture::class.java), display.widthPixels, display.heightPixels
        )
        previewSize = preview
        // The buffer size is set before the Surface is made, so the camera draws the preview at
        // this size.
        previewSurfaceTexture.setDefaultBufferSize(preview.width, preview.height)
        previewSurface = Surface(previewSurfaceTexture)
        orientation = if (characteristics[CameraCharacteristics.SENSOR_ORIENTATION] == 90) {
            ImageHandler.Orientation.R90
        } else {
            ImageHandler.Orientation.R270
        }
        PureLiveLogger.logJournal(
            JournalEntry.Event.CAMERA_RESOLUTIONS,
            JournalEntry.Context(cameraResolutions = listOf("video $videoSize", "preview $preview"))
        )

        // Camera callbacks and frames run on this thread, not the main one.
        val thread = HandlerThread("LivenessCamera").also { it.start() }
        val handler = Handler(thread.looper)
        cameraThread = thread
        cameraHandler = handler
        runCatching {
            // Made before the camera opens, because onOpened puts its surface into the capture
            // session.
            imageCapture = ImageCapture(videoSize.width, videoSize.height, config.optimizeSemiPlanar, ::onImageAvailable)
            manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(device: CameraDevice) {
                    cameraDevice = device
                    // The session's outputs must include every target that startCaptureRequest
                    // adds.
                    runCatching {
                        @Suppress("DEPRECATION")
                        device.createCaptureSession(
                            listOfNotNull(previewSurface, imageCapture?.surface),
                            CaptureSessionCallback(device, this@LivenessPresenter),
                            handler
                        )
                    }.onFailure { onError(it) }
                }

                override fun onDisconnected(device: CameraDevice) {
                    // A disconnect only closes the device; the screen is not ended here.
                    device.close()
                }

                override fun onError(device: CameraDevice, error: Int) {
                    device.close()
                    shutDown(PureLiveLivenessResultCode.ERROR, errorMessage = "Camera ${device.id} error $error")
                }
            }, handler)
        }.onFailure { onError(it) }
    }

    /**
     * Repeats a capture into the preview and the frame reader at the highest frame rate range up
     * to 30 fps; with torch, the back camera's flash stays on.
     */
    internal fun startCaptureRequest(session: CameraCaptureSession, torch: Boolean) {
        val device = cameraDevice ?: return
        runCatching {
            val request = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                previewSurface?.let { addTarget(it) }
                imageCapture?.let { addTarget(it.surface) }
                // Of ranges [24, 60], [30, 30] and [15, 30], only [15, 30] passes FpsRangeFilter;
                // with none passing, no target range is set.
                characteristics?.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
                    ?.groupBy { it.upper }
                    ?.entries
                    ?.sortedWith(DescendingKeyComparator())
                    ?.flatMap(FpsRangesOfEntry)
                    ?.firstOrNull(FpsRangeFilter)
                    ?.let { set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, it) }
                if (torch) set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)
            }.build()
            // No capture callback is given; frames reach this class only through the image
            // capture's surface.
            session.setRepeatingRequest(request, null, cameraHandler)
        }.onFailure { onError(it) }
    }

    /**
     * The camera streams from here on, so the first action starts.
     */
    internal fun setCameraStartedAt(timestamp: Long) {
        cameraStartedAt = timestamp
        // Launched on the lifecycle scope, so the action starts off the camera thread that reports
        // the start.
        scope?.launch { startAction() }
    }

    private fun startAction() {
        val scope = scope ?: return
        val context = livenessView.getContext() ?: return
        // Nothing starts once the index is past the last action.
        val action = actions.getOrNull(actionIndex) ?: return
        actionJob = scope.launch {
            val inspector = runCatching {
                // Built off the main thread; a failure ends the check through onError.
                withContext(Dispatchers.IO) { PodiumRulesInspector(context, config, action) }
            }.getOrElse { return@launch onError(it) }
            // Set only once it is built, so frames that arrive before are dropped.
            livenessInspector = inspector
            PureLiveLogger.actionSessionId = UUID.randomUUID().toString()
            PureLiveLogger.logJournal(JournalEntry.Event.ACTION_START, JournalEntry.Context(actionType = action.name))
            livenessView.setFaceFitted(false)
            action.hint.let { livenessView.updateHint(it.messageResId, it.hintRes) }
            // A child of actionJob, so cancelling the action also stops collecting its output;
            // null outputs are dropped first.
            launch {
                inspector.analysisOutput
                    .map { output -> output.mapNotNull { (key, value) -> value?.let { key to it } }.toMap() }
                    .collect(AnalysisOutputCollector(this@LivenessPresenter))
            }
            collectAnalysisFlow(inspector)
        }
    }

    private fun onImageAvailable(image: NV12Image) {
        // Frames that arrive between actions, when there is no inspector, are dropped.
        val inspector = livenessInspector ?: return
        val inputSize = inspector.getInputSize()
        // The frame is landscape and turned upright after scaling, so it is scaled to the turned size.
        val targetSize = if (orientation.swap) Size(inputSize.height, inputSize.width) else inputSize
        // A frame that can't be converted is skipped.
        imageHandler.imageToTensorImage(image, targetSize, orientation)?.let { inspector.submitImage(it) }
    }

    internal fun updateAnalysisOutput(output: Map<String, AnalysisOutput>) {
        // With debug visualisation off, the output is not shown.
        if (!allowDebugVisualization) return
        livenessView.updateLogText(output.entries.joinToString("\n", transform = AnalysisOutputFormatter))
        // Only the first bounding box in the output is drawn.
        output.values.firstNotNullOfOrNull { it as? AnalysisOutput.BoundingBox }?.let { box ->
            livenessInspector?.getInputSize()?.let { size ->
                livenessView.updateBounds(size, RectF(box.x1.toFloat(), box.y1.toFloat(), box.x2.toFloat(), box.y2.toFloat()))
            }
        }
    }

    internal fun handleAnalysisResult(result: AnalysisResult) {
        // Results that arrive after the last action are ignored.
        val action = actions.getOrNull(actionIndex) ?: return
        when (result) {
            is AnalysisResult.Hint -> livenessView.updateHint(result.messageResId, result.hintRes)
            is AnalysisResult.Failure -> PureLiveLogger.logError(result.throwable.message)
            is AnalysisResult.Restart -> {
                // A restart drops the partial video; recording starts again on the next
                // StartCapture.
                stopRecording()?.delete()
                livenessView.stopScan()
                livenessView.setFaceFitted(false)
                result.rule?.getHintOutput()?.let { livenessView.updateHint(it.messageResId, it.hintRes) }
            }
            is AnalysisResult.OneShotSuccess -> finishAction(action, FileHelper.saveBitmap(livenessView.getContext() ?: return, result.bitmap))
            // The partial video is dropped when the face is lost.
            AnalysisResult.NoFace -> {
                stopRecording()?.delete()
                livenessView.setFaceFitted(false)
                livenessView.updateHint(R.string.action_hint_no_face)
            }
            AnalysisResult.Flare -> livenessView.lowLightDetected(1f)
            AnalysisResult.StartCapture -> startRecording(action)
            AnalysisResult.Success -> finishAction(action, null)
            AnalysisResult.PreparingTimeOut -> {
                PureLiveLogger.logJournal(JournalEntry.Event.ACTION_PREPARING_TIMEOUT, JournalEntry.Context(actionType = action.name))
                // Unlike an action timeout, this ends the whole check without a retry.
                shutDown(PureLiveLivenessResultCode.FACE_ALIGNMENT_TIMEOUT, errorMessage = "The face was not aligned in time")
            }
            AnalysisResult.ActionTimeOut -> actionFailed(action)
            AnalysisResult.GestureSuccess, AnalysisResult.NoAction -> Unit
        }
    }

    private fun startRecording(action: PureLiveAction) {
        val context = livenessView.getContext() ?: return
        val capture = imageCapture ?: return
        // One recording at a time; a repeated StartCapture is ignored.
        if (recorder != null) return
        livenessView.setFaceFitted(true)
        if (action == PureLiveAction.Scan) livenessView.startScan()
        val file = FileHelper.initFile(context, "${action.name}_${UUID.randomUUID()}.mp4")
        videoFile = file
        // A recorder that fails to start ends the check.
        recorder = runCatching { capture.recordVideo(file, config.bitrate, FRAME_RATE, orientation.value, this) }
            .getOrElse { return onError(it) }
        PureLiveLogger.logJournal(JournalEntry.Event.ACTION_RECORD_START, JournalEntry.Context(actionType = action.name))
    }

    /** Stops the recording, if any, and gives its file. */
    private fun stopRecording(): File? {
        val current = recorder ?: return null
        recorder = null
        // Cleared before release, so a second call returns null instead of releasing twice.
        current.release()
        return videoFile.also { videoFile = null }
    }

    private fun closeAction() {
        actionJob?.cancel()
        actionJob = null
        livenessInspector?.cancel()
        livenessInspector = null
        livenessView.stopScan()
    }

    private fun finishAction(action: PureLiveAction, bestShotPath: String?) {
        // The recording is stopped before the action is closed, so the file is complete when it is
        // checked.
        val file = stopRecording()
        closeAction()
        PureLiveLogger.logJournal(JournalEntry.Event.ACTION_RECORD_FINISH, JournalEntry.Context(actionType = action.name))
        // An empty file counts as not recorded and ends the check.
        if (file == null || file.length() == 0L) {
            return onError(PureLiveException("The ${action.name} video was not recorded"))
        }
        // The hash is taken from the finished file.
        media += PureLiveAbstractMedia.PureLiveVideo(
            action.pureLiveMediaTag, file.absolutePath, bestShotPath, null, emptyList(), file.calculateHash("SHA-256")
        )
        PureLiveLogger.logJournal(JournalEntry.Event.ACTION_RECORD_SAVED, JournalEntry.Context(actionType = action.name))
        actionIndex++
        actionAttempts = 0
        if (actionIndex < actions.size) startAction() else finishCheck()
    }

    /**
     * Gives the media once the online licence, if any, is activated; a failed activation ends the
     * check with its result code.
     */
    private fun finishCheck() {
        PureLiveLogger.logJournal(JournalEntry.Event.CHECK_FINISH, JournalEntry.Context(actions = actions.map { it.name }))
        scope?.launch {
            // Null when no online activation was started or it succeeded; await suspends until
            // activation ends.
            val activation = licenseActivationResult?.await()?.exceptionOrNull()
            if (activation != null) {
                // The licence server's error code becomes the result code; without one,
                // CHECK_LICENSE_UNKNOWN_ERROR is used.
                val code = (activation as? PureLiveException)?.apiErrorCode ?: PureLiveLivenessResultCode.CHECK_LICENSE_UNKNOWN_ERROR
                shutDown(code, errorMessage = activation.message)
            } else {
                // A copy, so later changes to media don't reach the result.
                shutDown(PureLiveLivenessResultCode.SUCCESS, media.toList())
            }
        }
    }

    /**
     * The action ran out of time: its video is uploaded when the A/B flags ask for it, and the
     * action is offered again while attempts remain.
     */
    private fun actionFailed(action: PureLiveAction) {
        val file = stopRecording()
        closeAction()
        // Uploaded only when there is a video, the flag asks for it and a connection is logged in;
        // the listener gets the file.
        if (file != null && config.saveFailedActionVideo && PureLiveLivenessSDK.isLoggedIn()) {
            AnalysisRequest.Builder()
                .uploadMedia(PureLiveAbstractMedia.PureLiveVideo(action.pureLiveMediaTag, file.absolutePath))
                .build()
                .run(ActionFailedUploadListener(file))
        }
        actionAttempts++
        checkAttempts++
        val attempts = config.attemptSettings
        // E.g. singleCount 2 and commonCount 3: a second timeout of one action, or a third over
        // the check, ends it. Without settings, attempts never run out.
        val exhausted = attempts?.singleCount?.let { actionAttempts >= it } == true ||
            attempts?.commonCount?.let { checkAttempts >= it } == true
        if (exhausted) {
            shutDown(PureLiveLivenessResultCode.ATTEMPTS_EXHAUSTED_ERROR, errorMessage = "No attempts left for ${action.name}")
        } else {
            livenessView.showActionTimeoutDialog()
        }
    }

    /**
     * The old action is closed before the new one starts, so its inspector no longer gets frames.
     */
    override fun restartCurrentAction() {
        closeAction()
        stopRecording()?.delete()
        startAction()
    }

    override fun switchDebugVisualization(allow: Boolean) {
        allowDebugVisualization = allow
    }

    /**
     * Errors of the camera, the recording or the rules end the check.
     */
    override fun onError(throwable: Throwable) {
        PureLiveLogger.logError(throwable.message)
        config.livenessErrorCallback?.onError(throwable)
        // Every error ends the check as VIDEO_RECORD_ERROR; without a message, the exception's
        // class name is given.
        shutDown(PureLiveLivenessResultCode.VIDEO_RECORD_ERROR, errorMessage = throwable.message ?: throwable.javaClass.name)
    }

    /** Closes the screen from outside, through PureLiveLivenessSDK.livenessScreenCancelable. */
    override fun cancel() {
        shutDown(PureLiveLivenessResultCode.FORCE_CLOSED)
    }

    private fun shutDown(resultCode: Int, result: List<PureLiveAbstractMedia>? = null, errorMessage: String? = null) {
        // Only the first call counts; later result codes are dropped.
        if (shutDowned) return
        shutDowned = true
        // The camera is closed and a partial video deleted before the view finishes.
        stopLiveness()
        livenessView.shutDown(resultCode, result, errorMessage)
    }

    override fun stopLiveness() {
        closeAction()
        stopRecording()?.delete()
        // Closing may throw; it is ignored so the device below is still closed.
        runCatching { session?.close() }
        session = null
        runCatching { cameraDevice?.close() }
        cameraDevice = null
    }

    override fun onDestroy() {
        // Harmless after a shutDown, because stopLiveness left every field null.
        stopLiveness()
        imageCapture?.release()
        imageCapture = null
        imageHandler.destroy()
        // quitSafely lets callbacks already queued on the camera thread run first.
        cameraThread?.quitSafely()
        // Cleared only while it still points here, so a newer screen's registration stays.
        if (PureLiveLivenessSDK.currentLivenessCancelable?.get() === this) {
            PureLiveLivenessSDK.currentLivenessCancelable = null
        }
    }

    companion object {
        /**
         * The recording's frame rate, and also the highest fps that FpsRangeFilter accepts.
         */
        internal const val FRAME_RATE = 30

        fun create(view: LivenessAndroidView) = LivenessPresenter(view)
    }
}
