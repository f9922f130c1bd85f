package com.zendebex.mdr.scanner

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper

import com.zendebex.mdr.DocumentReaderSDK
import com.zendebex.mdr.R
import com.zendebex.mdr.data.tflite.ArgMax
import com.zendebex.mdr.data.tflite.DocumentLabels
import com.zendebex.mdr.data.tflite.TFLiteModelManager
import com.zendebex.mdr.enums.DocumentClassType
import com.zendebex.mdr.enums.FeedbackStatus
import com.zendebex.mdr.handler.DocumentDetectionHandler
import com.zendebex.mdr.utils.toMat
import com.zendebex.mdr.utils.Logger

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.opencv.android.Utils
import org.opencv.core.Mat

internal class DocumentDetector(private val tfLiteModelManager: TFLiteModelManager) {

    /**
     * Work runs on the Default dispatcher; results reach the handler only through postResult on
     * the main looper.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    private lateinit var localizedResources: Resources
    private var handler: DocumentDetectionHandler? = null

    /**
     * Scales the given bitmap to fit within the specified maximum width and height, while maintaining its aspect ratio.
     */
    private fun scaleBitmap(bitmap: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
        val originalWidth = bitmap.width
        val originalHeight = bitmap.height

        // If image is smaller than max size, return as-is
        if (originalWidth <= maxWidth && originalHeight <= maxHeight) {
            return bitmap
        }

        // Preserve aspect ratio
        val ratio = originalWidth.toFloat() / originalHeight
        var newWidth = maxWidth
        var newHeight = maxHeight

        if (originalWidth > originalHeight) {
            // Landscape: width is capped first, and height is recomputed only if it still
            // overflows.
            newHeight = (newWidth / ratio).toInt()
            if (newHeight > maxHeight) {
                newHeight = maxHeight
                newWidth = (newHeight * ratio).toInt()
            }
        } else {
            newWidth = (newHeight * ratio).toInt()
            if (newWidth > maxWidth) {
                newWidth = maxWidth
                newHeight = (newWidth / ratio).toInt()
            }
        }

        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
    }

    /**
     * Converts a Mat object to a Bitmap object.
     */
    private fun matToBitmap(mat: Mat): Bitmap {
        val bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.RGB_565)
        Utils.matToBitmap(mat, bitmap)
        return bitmap
    }

    private fun getLocalizedString(resId: Int): String {
        return localizedResources.getString(resId)
    }

    private fun detectDocument(inputBitMap : Bitmap) {
        Logger.instance.debug("invoked")
        // The fit step keeps the aspect ratio; the next line then forces a 1440×1440 square,
        // distorting the image on purpose for the model input. The image is local to this call,
        // so a later call's image can't take its place in the coroutine.
        val fittedImage = scaleBitmap(inputBitMap, 1920, 1920)
        val inputDocImage = Bitmap.createScaledBitmap(fittedImage, 1440, 1440, true)
        scope.launch {
            val sourceMat = inputDocImage.toMat()
            val edges = ArgMax.documentDetect(sourceMat, tfLiteModelManager.segmentationDetector, 416)
            // A document is found only when exactly four corners were detected
            if (edges.size().height == 4.0) {
                // Corners are ordered before alignment so the warp maps each point to the correct
                // output corner.
                val ratioEdges = ArgMax.orderCorners(edges.toArray())
                // A clone is passed so that sourceMat stays unchanged by the alignment.
                val alignedDocImage = ArgMax.alignDocument(sourceMat.clone(), ratioEdges, DocumentLabels.smallFrameSize)
                val bmpImage = matToBitmap(alignedDocImage)
                val docTypeScores = ArgMax.classify(alignedDocImage, tfLiteModelManager.docTypeClassifier, 416)
                val docConf = ArgMax.maxConfidence(docTypeScores)
                // The argmax index must match the order of DocumentLabels.docTypeLabels,
                // which is taken to line up with the classifier outputs.
                val docType = DocumentLabels.docTypeLabels[ArgMax.indexOfMax(docTypeScores)]
                Logger.instance.info("Doc Confidence: $docConf")
                Logger.instance.info("Doc Class: $docType")
                // Below 0.85 confidence the call still reports COMPLETE, but with UNKNOWN, an
                // empty message and no image, so callers must check the type rather than just the
                // status.
                if (docConf >= 0.85f) {
                    reportClassification(docType, docConf, bmpImage)
                } else {
                    postResult(FeedbackStatus.COMPLETE, DocumentClassType.UNKNOWN, "", null)
                }
            } else {
                postResult(
                    FeedbackStatus.ERROR,
                    null,
                    getLocalizedString(R.string.mdrNoDocumentInfo),
                    null
                )
            }
        }
    }

    /**
     * Posts the detection result to the main thread via the handler.
     *
     * @param status The result status of the scan.
     * @param type The document type detected.
     * @param message Feedback or error message, if any.
     * @param image The cropped image data (optional).
     */
    private fun postResult(status: FeedbackStatus, type: DocumentClassType?, message: String, image: Bitmap?) {
        Logger.instance.debug("invoked")
        // A new main-thread Handler on each call; the handler field is read when the post runs, so
        // a later detect call can redirect an earlier result.
        Handler(Looper.getMainLooper()).post {
            handler?.onCompleted(status, type, message, image)
        }
    }

    /**
     * Processes classification result and posts formatted feedback message.
     *
     * @param clsName The string name of the detected class.
     * @param clsConf The confidence score for classification.
     * @param bmpImage The cropped document image.
     */
    private fun reportClassification(clsName: String, clsConf: Double, bmpImage: Bitmap?) {
        // Labels must match the classifier's label strings exactly; any other spelling silently
        // becomes UNKNOWN.
        val result: DocumentClassType = when (clsName) {
            "Passport" -> DocumentClassType.PASSPORT
            "ARE-New_front" -> DocumentClassType.EID_NEW_FRONT
            "ARE-New_back" -> DocumentClassType.EID_NEW_BACK
            "ARE-Old_front" -> DocumentClassType.EID_OLD_FRONT
            "ARE-Old_back" -> DocumentClassType.EID_OLD_BACK
            "Bahrain_front" -> DocumentClassType.BHR_FRONT
            "Bahrain_back" -> DocumentClassType.BHR_BACK
            "Visa" -> DocumentClassType.VISA
            "KSA_front" -> DocumentClassType.KSA_FRONT
            "KSA_back" -> DocumentClassType.KSA_BACK
            "Kuwait_front" -> DocumentClassType.KWT_FRONT
            "Kuwait_back" -> DocumentClassType.KWT_BACK
            "Oman_front" -> DocumentClassType.OMN_FRONT
            "Oman_back" -> DocumentClassType.OMN_BACK
            "Qatar_front" -> DocumentClassType.QAT_FRONT
            "Qatar_back" -> DocumentClassType.QAT_BACK
            else -> DocumentClassType.UNKNOWN
        }
        // Locale.US keeps a dot as the decimal separator whatever locale is active; 0.91234
        // becomes "0.912".
        val output = String.format(Locale.US, "%.3f", clsConf)
        postResult(FeedbackStatus.COMPLETE, result, "Score: $output", bmpImage)
    }

    private fun setLocale(locale: Locale, context: Context) {
        Logger.instance.debug("invoked")
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        // Only error messages are drawn from these resources, so the SDK locale applies without
        // changing the app's configuration.
        localizedResources = context.createConfigurationContext(configuration).resources
    }

    /**
     * Public method to trigger document detection.
     */
    fun detect(context: Context, image: Bitmap, callback: DocumentDetectionHandler) {
        Logger.instance.debug("invoked")
        // Locale setup has to come before detection, since the coroutine's error path reads
        // localizedResources.
        handler = callback
        setLocale(DocumentReaderSDK.locale, context)
        detectDocument(image)
    }
}
