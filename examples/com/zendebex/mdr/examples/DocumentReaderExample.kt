package com.zendebex.mdr.examples

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import com.zendebex.mdr.DocumentReaderSDK
import com.zendebex.mdr.data.model.MDRLicenseConfig
import com.zendebex.mdr.enums.DocumentClassType
import com.zendebex.mdr.enums.FeedbackStatus
import com.zendebex.mdr.handler.DocumentDetectionHandler
import com.zendebex.mdr.handler.MDRInitializationHandler
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Initializes the document SDK with a configuration file (-Dconfig) and classifies an image file
 * (-Dinput), printing both answers.
 */
@RunWith(RobolectricTestRunner::class)
class DocumentReaderExample {

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // trim drops a trailing newline that the file may end with.
        val configuration = File(System.getProperty("config")).readText().trim()
        // The initialisation result is only printed; classification starts without waiting for it.
        DocumentReaderSDK.initializeDocumentReader(context, MDRLicenseConfig(configuration), object : MDRInitializationHandler {
            override fun onInitialisationCompleted(status: Boolean, message: String) {
                println("initializeDocumentReader: $status $message")
            }
        })

        // decodeFile gives null for a missing or undecodable file, and this fails with the path.
        val image = requireNotNull(BitmapFactory.decodeFile(System.getProperty("input"))) { "no image in ${System.getProperty("input")}" }
        var answered = false
        DocumentReaderSDK.classifyDocument(context, image, object : DocumentDetectionHandler {
            override fun onCompleted(feedbackStatus: FeedbackStatus, document: DocumentClassType?, message: String, croppedDoc: Bitmap?) {
                println("classifyDocument: $feedbackStatus $document \"$message\" ${croppedDoc?.let { "${it.width}x${it.height}" } ?: "no image"}")
                answered = true
            }
        })
        // After 60 seconds without an answer the test returns without failing.
        val deadline = System.currentTimeMillis() + 60_000
        while (!answered && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
