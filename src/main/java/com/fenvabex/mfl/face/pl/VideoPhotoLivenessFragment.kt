package com.fenvabex.mfl.face.pl

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.fenvabex.mfl.face.SDK
import com.fenvabex.mfl.face.bestface.FaceCrop
import com.fenvabex.mfl.face.encryption.HybridCipher
import com.fenvabex.mfl.face.liveness.Liveness
import com.fenvabex.mfl.face.liveness.LivenessCheck
import com.fenvabex.mfl.face.model.Feedback
import com.fenvabex.mfl.face.model.FeedbackMessage
import com.fenvabex.mfl.face.model.LivenessCheckState
import com.fenvabex.mfl.face.model.ProcessStatus
import com.fenvabex.mfl.face.util.HashUtil
import com.fenvabex.mfl.face.util.Logger
import com.calnevia.live.core.PureLiveLivenessResultCode
import com.calnevia.live.core.PureLiveLivenessSDK
import com.calnevia.live.core.model.PureLiveAbstractMedia
import com.calnevia.live.core.model.PureLiveAction
import com.calnevia.live.screens.LivenessFragment
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * The fragment that MFLView shows: runs the prepared liveness check through the capture SDK's
 * liveness fragment, then hands the encrypted command for the server to the app and waits for its
 * reply (ExecutionFeedback.execute).
 */
class VideoPhotoLivenessFragment : Fragment() {

    class TaskGOListenerImpl(@JvmField val fragment: VideoPhotoLivenessFragment) : Liveness.TaskGoListener

    /**
     * Epoch millis; onCaptureResult measures elapsedSec from this value.
     */
    @JvmField
    var livenessActionStartTime = 0L

    /**
     * A generated id keeps the child container from clashing with other views.
     */
    private val containerId = View.generateViewId()

    /**
     * first() throws on an empty list, so checks must be prepared before any call reaches this.
     */
    private val check get() = SDK.getInstance().liveness.processingLivenessChecks.first()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = containerId }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val liveness = SDK.getInstance().liveness
        // The listener is set before prepare and go so that go's callbacks reach this fragment.
        liveness.setTaskGOListener(TaskGOListenerImpl(this))
        liveness.prepareLivenessCheckInternally()
        liveness.go()
    }

    fun getLivenessCheckState(status: ProcessStatus, elapsedSec: Float) =
        LivenessCheckState(check.code, check.timeoutSec, elapsedSec, status)

    fun sendFeedback(feedback: Feedback) {
        SDK.getInstance().feedbackHandler?.onFeedback(feedback)
    }

    /** Runs the capture SDK's liveness screen for the prepared checks. */
    fun startPureLiveLivenessAction() {
        val actions = SDK.getInstance().liveness.processingLivenessChecks.map { it.code.toAction() }
        // Registered before the commit so the result can't arrive unheard, and tied to the view's
        // lifecycle so it is dropped with the view.
        childFragmentManager.setFragmentResultListener(PureLiveLivenessSDK.Extra.REQUEST_CODE, viewLifecycleOwner) { _, result ->
            onCaptureResult(
                result.getInt(PureLiveLivenessSDK.Extra.EXTRA_RESULT_CODE),
                result.getParcelableArray(PureLiveLivenessSDK.Extra.EXTRA_MEDIA_RESULT)?.filterIsInstance<PureLiveAbstractMedia>()
            )
        }
        // A failed commit is reported as ERROR, which ends as a FAILED check.
        runCatching {
            childFragmentManager.beginTransaction().replace(containerId, LivenessFragment.create(actions)).commit()
        }.onFailure {
            Logger.error("startPureLiveLivenessAction()-> ${it.message}")
            onCaptureResult(PureLiveLivenessResultCode.ERROR, null)
        }
    }

    private fun onCaptureResult(resultCode: Int, media: List<PureLiveAbstractMedia>?) {
        Logger.debug("onCaptureResult()-> result code $resultCode")
        val sdk = SDK.getInstance()
        val elapsedSec = (System.currentTimeMillis() - livenessActionStartTime) / 1000f
        // A user close records no state and sends no feedback.
        if (resultCode == PureLiveLivenessResultCode.USER_CLOSED_LIVENESS) {
            sdk.faceCaptureActionListener.onFaceCaptureCancelled()
            return
        }
        // An image is only taken on SUCCESS, and the first media that decodes wins.
        val image = media?.takeIf { resultCode == PureLiveLivenessResultCode.SUCCESS }?.firstNotNullOfOrNull { it.faceImage() }
        val status = when {
            // SUCCESS without a decodable image still counts as FAILED.
            image != null -> ProcessStatus.PASSED
            resultCode == PureLiveLivenessResultCode.FACE_ALIGNMENT_TIMEOUT -> ProcessStatus.TIMEOUT
            else -> ProcessStatus.FAILED
        }
        // The state is recorded and sent before the failure branch, so failed attempts are
        // reported too.
        val state = getLivenessCheckState(status, elapsedSec)
        sdk.result.livenessResult.livenessCheckResult.add(state)
        sdk.result.bestFaceResult.elapsedSec = elapsedSec
        sendFeedback(Feedback.newFeedback().apply { livenessCheckState = state }.build())
        if (image == null) {
            sdk.result.bestFaceResult.status = ProcessStatus.FAILED
            sdk.result.lastWarningMessage = arrayOf(FeedbackMessage.ACTION_NOT_DETECTED)
            sdk.faceCaptureActionListener.onFaceCaptureFailed()
            return
        }
        // The capture SDK gives no landmarks: the eyes are where the screen's face oval puts them.
        sdk.faceCropList = arrayListOf(
            FaceCrop(image, arrayOf(FeedbackMessage.OK), PointF(image.width * 0.35f, image.height * 0.4f),
                PointF(image.width * 0.65f, image.height * 0.4f), 0f)
        )
        // The command is handed over before the wait timer starts.
        sdk.executionFeedback.executionFeedbackHandler?.onExecutionFeedback(buildCommand(image))
        sdk.executionFeedback.startFeedbackWaitTimer()
    }

    /**
     * The command for the server: the face image and the checks, encrypted with the server's key.
     * The server answers with the image's hash, which must match the session token kept here.
     */
    private fun buildCommand(image: Bitmap): String {
        val command = SDK.getInstance().executionCommand
        // The hash and the payload use these same bytes. Re-encoding would change the hash, and it
        // would no longer match the server's.
        val jpeg = ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
        // NO_WRAP keeps the token on one line for an exact comparison.
        command.sessionToken = Base64.encodeToString(HashUtil.hash(jpeg), Base64.NO_WRAP)
        // Each call gets a fresh random requestId.
        val json = Gson().toJson(mapOf(
            "requestId" to UUID.randomUUID().toString(),
            "checks" to SDK.getInstance().liveness.processingLivenessChecks.map { it.code.value },
            "image" to Base64.encodeToString(jpeg, Base64.NO_WRAP)
        ))
        // statusMessage is passed as the encryption key.
        return HybridCipher.encrypt(json, command.statusMessage)
    }

    /** The best shot of a captured video, its first frame, or a captured photo. */
    private fun PureLiveAbstractMedia.faceImage(): Bitmap? = runCatching {
        // Any decode or retriever error turns into null, so that media is skipped.
        when (this) {
            is PureLiveAbstractMedia.PureLiveVideo -> bestShotPath?.let { BitmapFactory.decodeFile(it) }
                ?: MediaMetadataRetriever().run { setDataSource(videoPath); getFrameAtTime(0).also { release() } }
            is PureLiveAbstractMedia.PureLiveDocumentPhoto -> BitmapFactory.decodeFile(photoPath)
            else -> null
        }
    }.getOrNull()

    /**
     * The when is exhaustive: a new LivenessCheck needs an action here or this won't compile.
     */
    private fun LivenessCheck.toAction() = when (this) {
        LivenessCheck.SMILE -> PureLiveAction.Smile
        LivenessCheck.RAISE_HEAD_UP -> PureLiveAction.HeadUp
        LivenessCheck.LOWER_HEAD_DOWN -> PureLiveAction.HeadDown
        LivenessCheck.CLOSE_EYES_AND_OPEN -> PureLiveAction.EyeBlink
        LivenessCheck.TURN_HEAD_TO_LEFT -> PureLiveAction.HeadLeft
        LivenessCheck.TURN_HEAD_TO_RIGHT -> PureLiveAction.HeadRight
        LivenessCheck.BEST_SHOT -> PureLiveAction.OneShot
    }

    companion object {
        @JvmStatic
        fun newInstance() = VideoPhotoLivenessFragment()
    }
}
