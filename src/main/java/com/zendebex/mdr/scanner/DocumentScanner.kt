/*
 * Runs each camera frame through a chain of TFLite models on a background coroutine and reports
 * either a status message or a finished capture through callbacks. analyzeFrame turns the frame
 * into a rotated Mat and looks for four document corners. It then checks that the document is
 * upright, at the right distance and held still, and only after the capture delay has passed does
 * it call alignAndClassify. That step warps and straightens the document, drops blurred frames and
 * hands off to classifyAndReport, which picks the document type, runs a detector for that type and
 * checks the MRZ. Rejections found after the corners are located reset lastEventTime, which
 * restarts the wait, and each branch closes the ImageProxy once.
 */
package com.zendebex.mdr.scanner

import android.graphics.Bitmap
import android.graphics.RectF
import androidx.camera.core.ImageProxy
import com.zendebex.mdr.R
import com.zendebex.mdr.data.tflite.ArgMax
import com.zendebex.mdr.data.tflite.DetectionResult
import com.zendebex.mdr.data.tflite.DocumentLabels
import com.zendebex.mdr.data.tflite.TFLiteModelManager
import com.zendebex.mdr.utils.imageToBitmap
import com.zendebex.mdr.utils.toMat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/**
 * Shares one model manager, the time of the last rejection and a capture flag across all frames.
 */
class DocumentScanner(tfLiteModelManager: TFLiteModelManager) {

    /**
     * Real-time document pipeline.
     * Order: segmentation → align edges → classify orientation, blur and type → detect fields.
     */

    private val modelManager = tfLiteModelManager

    /**
     * Time in milliseconds of the last status that should restart the capture wait. It is written
     * and read from Default-dispatcher coroutines and by markCaptureStarted, hence volatile.
     */
    @Volatile
    private var lastEventTime = 0L

    /**
     * Each analyzeFrame call launches here without waiting for the previous frame, so two frames
     * may be analyzed at the same time.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default)

    /**
     * Lets markCaptureStarted restamp lastEventTime only once per capture; it goes back to true
     * when a result is delivered.
     */
    @Volatile
    private var frameReady = true

    /**
     * Passports use the passport category detector with passportLabels, and every other type uses
     * the MRZ line detector with the generic labels, both at input size 640.
     */
    private fun runDetector(docType: String, frame: Mat): DetectionResult {
        return if (docType == "Passport") {
            // Resizes in place, so the later MRZ check and the result bitmap see a passport at
            // largeFrameSize.
            Imgproc.resize(frame, frame, Size(
                DocumentLabels.largeFrameSize[0].toDouble(),
                DocumentLabels.largeFrameSize[1].toDouble()
            ))
            ArgMax.detect(frame, modelManager.passportCategoryDetector, 640, DocumentLabels.passportLabels)
        } else {
            ArgMax.detect(frame, modelManager.mrzLinesDetector, 640, DocumentLabels.labels)
        }
    }

    private fun classifyAndReport(
        frame: Mat,
        imageProxy: ImageProxy,
        uiCallback: (Int, Int) -> Unit,
        resultCallback: (Bitmap, String, DetectionResult) -> Unit
    ) {
        val docScores = ArgMax.classify(frame, modelManager.docTypeClassifier, 416)
        val docMaxScore = ArgMax.maxConfidence(docScores)
        val docType = DocumentLabels.docTypeLabels[ArgMax.indexOfMax(docScores)]

        // Only a top score of at least 0.85 counts as a recognized type; for example, 0.84 reports
        // searching and restarts the wait.
        if (docMaxScore >= 0.85f) {
            val ocrResult = runDetector(docType, frame)
            // errorMessage carries the document type out to resultCallback.
            ocrResult.errorMessage = docType

            // Overlapping documents are rejected only for non-passport types.
            if (ocrResult.hasOverlap && docType != "Passport") {
                lastEventTime = System.currentTimeMillis()
                uiCallback(R.string.mdrMultipleDocument, R.color.mdrDocOutsideFrame)
            } else if (ocrResult.isReady) {
                // checkScan returns 0 when the scan passes at threshold 0.80, and any other value
                // asks the user to show the MRZ.
                if (MrzChecker.checkScan(frame, ocrResult, docType, 0.80f) == 0) {
                    val bitmap = Bitmap.createBitmap(frame.cols(), frame.rows(), Bitmap.Config.RGB_565)
                    Utils.matToBitmap(frame, bitmap)
                    resultCallback(bitmap, docType, ocrResult)
                    frameReady = true
                    // Closed on success too, so the camera goes on delivering frames.
                    imageProxy.close()
                    // Returning here skips the close at the end, so the proxy is not closed twice.
                    return
                } else {
                    lastEventTime = System.currentTimeMillis()
                    uiCallback(R.string.mdrMakeSureMrzIsVisible, R.color.mdrDocOutsideFrame)
                }
            } else {
                lastEventTime = System.currentTimeMillis()
                uiCallback(R.string.mdrNoDocumentInfo, R.color.mdrDocOutsideFrame)
            }
        } else {
            lastEventTime = System.currentTimeMillis()
            uiCallback(R.string.mdrSearchingForDocument, R.color.mdrDocSearching)
        }

        imageProxy.close()
    }

    private fun alignAndClassify(
        frame: Mat,
        border: Array<Point>,
        imageProxy: ImageProxy,
        uiCallback: (Int, Int) -> Unit,
        resultCallback: (Bitmap, String, DetectionResult) -> Unit
    ) {
        // Warps a clone to smallFrameSize using the corners in frame coordinates, so frame itself
        // is left as it was.
        val aligned = ArgMax.alignDocument(frame.clone(), border, DocumentLabels.smallFrameSize)

        val orientationScores = ArgMax.classify(aligned, modelManager.invertedDocClassifier, 320)

        var adjusted = aligned
        // Core.rotate writes into the same Mat, so adjusted and aligned stay one object.
        if (DocumentLabels.orientationLabels[ArgMax.indexOfMax(orientationScores)] == "inverted") {
            Core.rotate(adjusted, adjusted, Core.ROTATE_180)
        }

        val blurScores = ArgMax.classify(adjusted, modelManager.blurDetector, 416)
        // A blurred frame restarts the wait and shows the searching text in the outside-frame
        // color.
        if (DocumentLabels.blurLabels[ArgMax.indexOfMax(blurScores)] == "blurred") {
            lastEventTime = System.currentTimeMillis()
            uiCallback(R.string.mdrSearchingForDocument, R.color.mdrDocOutsideFrame)
            imageProxy.close()
        } else {
            classifyAndReport(adjusted, imageProxy, uiCallback, resultCallback)
        }
    }

    /**
     * Repeated calls do not push the wait forward until a result sets frameReady again.
     */
    fun markCaptureStarted() {
        if (frameReady) {
            lastEventTime = System.currentTimeMillis()
            frameReady = false
        }
    }

    /**
     * Analyzes one CameraX frame.
     * Status updates are delivered via [uiCallback] (also called from background thread).
     * When a stable document is detected, [resultCallback] fires with the document bitmap,
     * its type and the detection result.
     */
    fun analyzeFrame(
        imageProxy: ImageProxy,
        squareMaskWidth: Int,
        squareMaskHeight: Int,
        maskRect: RectF,
        uiCallback: (Int, Int) -> Unit,
        resultCallback: (Bitmap, String, DetectionResult) -> Unit,
        debugCallback: (LineDrawable) -> Unit
    ) {
        // Returns at once; the coroutine owns imageProxy from here on.
        scope.launch {
            val fullBitmap = imageToBitmap(imageProxy.image!!)
            // The frame is forced to a 1440x1440 square regardless of aspect ratio, so the 90°
            // rotation keeps it 1440 by 1440.
            val scaledBitmap = Bitmap.createScaledBitmap(fullBitmap, 1440, 1440, true)
            val frame = scaledBitmap.toMat()
            Core.rotate(frame, frame, Core.ROTATE_90_CLOCKWISE)

            val corners = ArgMax.documentDetect(frame, modelManager.segmentationDetector, 416)

            // Only exactly four corner rows go on. The searching branch here leaves lastEventTime
            // unchanged.
            if (corners.size().height == 4.0) {
                val normalized = ArgMax.orderCorners(corners.toArray())
                // Scales the mask width by the frame's aspect ratio, using integer math. With the
                // square frame, scaledH equals squareMaskWidth; for example, a 1000x800 mask gives
                // scaledH 1000 and pad 100.
                val scaledH = squareMaskWidth * frame.rows() / frame.cols()
                val pad = (scaledH - squareMaskHeight) / 2
                // Maps the corners from frame pixels into the mask's scaled space, shifted by pad,
                // so they can be compared with maskRect.
                val border = ArgMax.scaleBoxPoints(
                    normalized,
                    intArrayOf(frame.cols(), frame.rows()),
                    intArrayOf(squareMaskWidth, scaledH),
                    pad
                )

                if (ArgMax.isUpright(border)) {
                    // A result of 0 means in range at tolerance 0.3, 1 means too close and any
                    // other value means too far.
                    val zoomCheck = ArgMax.checkDistance(border, maskRect, 0.3)
                    if (zoomCheck != 0) {
                        lastEventTime = System.currentTimeMillis()
                        val msg = if (zoomCheck == 1) R.string.mdrDocumentCloseWarning else R.string.mdrDocumentAwayWarning
                        uiCallback(msg, R.color.mdrDocOutsideFrame)
                        imageProxy.close()
                    } else if (ArgMax.isStable(normalized, 10.0)) {
                        // Stable frames do not touch lastEventTime, so the delay counts from the
                        // last rejection or markCaptureStarted.
                        uiCallback(R.string.mdrCapturingDocument, R.color.mdrDocReadyToCapture)
                        // Process only once the document has stayed in position long enough
                        if (System.currentTimeMillis() - lastEventTime >= ResolutionConfig.captureDelayMillis) {
                            // Passes the frame-space corners, not the mask-space border.
                            alignAndClassify(frame, normalized, imageProxy, uiCallback, resultCallback)
                        } else {
                            imageProxy.close()
                        }
                    } else {
                        lastEventTime = System.currentTimeMillis()
                        uiCallback(R.string.mdrDocumentAlignToBorder, R.color.mdrDocOutsideFrame)
                        imageProxy.close()
                    }
                } else {
                    lastEventTime = System.currentTimeMillis()
                    uiCallback(R.string.mdrDocumentRotate, R.color.mdrDocOutsideFrame)
                    imageProxy.close()
                }
            } else {
                uiCallback(R.string.mdrSearchingForDocument, R.color.mdrDocSearching)
                imageProxy.close()
            }
        }
    }
}
