package com.fenvabex.mfl.face.pl

/**
 * onCaptureResult calls one of these when capture ends without an image to send.
 */
interface FaceCaptureActionListener {
    fun onFaceCaptureCancelled()

    fun onFaceCaptureFailed()
}
