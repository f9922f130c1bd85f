package com.zendebex.mdr.handler

import com.zendebex.mdr.MDROutput
import com.zendebex.mdr.enums.FeedbackStatus

/**
 * Completion handler callback for managing document reading process results.
 *
 * This interface provides a callback method to handle the completion of document reading operation.
 * Implement this interface to receive notifications when document reading operations finish,
 * allowing you to handle success results, cancellations, and failures with appropriate user feedback.
 *
 * @see MDROutput
 * @see FeedbackStatus
 */
public interface DocumentReaderCompletionHandler {

    /**
     * Called when the document reading operation has completed.
     * @param feedbackStatus The completion status of the operation.
     * @param mdrOutput The result data, if any.
     * @param message Feedback or error information.
     */
    public fun onCompleted(
        feedbackStatus: FeedbackStatus,
        mdrOutput :MDROutput?,
        message:String
    )
}
