/*
 * Handles the outcome of configuring a camera capture session. On failure it logs the error and
 * shuts the view down with VIDEO_RECORD_ERROR. On success it stores the session on the presenter,
 * starts capture and records the start time.
 */
package com.calnevia.live.screens.presentation

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.os.Build
import android.os.SystemClock
import com.calnevia.live.core.PureLiveLivenessResultCode
import com.calnevia.live.core.PureLiveLivenessSDK
import com.calnevia.live.logging.PureLiveLogger

internal class CaptureSessionCallback(
    private val device: CameraDevice,
    private val presenter: LivenessPresenter
) : CameraCaptureSession.StateCallback() {
    override fun onConfigureFailed(session: CameraCaptureSession) {
        val error = "Camera ${device.id} session configuration failed"
        PureLiveLogger.log(PureLiveLivenessSDK.LOG_TAG, error)
        presenter.livenessView.shutDown(PureLiveLivenessResultCode.VIDEO_RECORD_ERROR, errorMessage = error)
    }

    override fun onConfigured(session: CameraCaptureSession) {
        presenter.session = session
        // On API 24 and below, any repeating request is stopped before the presenter starts its
        // own capture request.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) session.stopRepeating()
        presenter.startCaptureRequest(session, false)
        // elapsedRealtime is a monotonic clock, so wall-clock changes do not shift this timestamp.
        presenter.setCameraStartedAt(SystemClock.elapsedRealtime())
    }
}
