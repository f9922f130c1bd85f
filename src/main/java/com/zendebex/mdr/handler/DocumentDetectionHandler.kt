package com.zendebex.mdr.handler

import android.graphics.Bitmap

import com.zendebex.mdr.enums.DocumentClassType
import com.zendebex.mdr.enums.FeedbackStatus

/**
 * Callback interface for receiving the result of document detection.
 */
public interface DocumentDetectionHandler {

    /**
     * Called when the document detection process completes.
     * @param feedbackStatus Indicates the success or failure status of the detection.
     * @param document Output value of the Detected Document Class,
     * @param message Feedback message describing the detection result.
     * @param croppedDoc Cropped document image, if detection was successful.
     */
    public fun onCompleted(
        feedbackStatus: FeedbackStatus,
        document: DocumentClassType?,
        message: String,
        croppedDoc: Bitmap?
    )
}
