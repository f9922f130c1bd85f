package com.zendebex.mdr.handler

import android.graphics.Bitmap

import com.zendebex.mdr.enums.DocumentType

/**
 * Listener interface for monitoring the state of the document scanning workflow.
 * Provides callbacks to handle document state changes, capture events, and user feedback.
 */
public interface DocumentScanStateListener {

    /**
     * Provides real-time feedback messages to guide the user during the scanning process.
     * These messages can be displayed in the UI to inform the user of next steps or issues.
     * @param message The feedback message to be shown to the user.
     */
    public fun feedbackMessage(message: String)

    /**
     * Called when the document scan advances to the next state, such as from front to back.
     * @param documentType The type of document being scanned.
     * @param pageIndex The index of the page currently being scanned.
     */
    public fun onStateChange(documentType: DocumentType, pageIndex: Int)

    /**
     * Callback triggered when the scanner captures an individual image during the scanning process.
     * @param image The captured image represented as a Bitmap.
     * @param documentType The type of document being scanned.
     * @param pageIndex The index of the page being scanned.
     */
    public fun onImageCaptured(image: Bitmap, documentType: DocumentType, pageIndex: Int)
}
