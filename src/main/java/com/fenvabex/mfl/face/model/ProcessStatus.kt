package com.fenvabex.mfl.face.model

/**
 * onCaptureResult only ever records PASSED, TIMEOUT or FAILED.
 */
enum class ProcessStatus {
    PENDING,
    INPROGRESS,
    PASSED,
    FAILED,
    STOPPED,
    TIMEOUT
}
