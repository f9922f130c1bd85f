/*
 * Builds and loads the six TensorFlow Lite models used for document detection, each from a fixed
 * asset path and each with four threads. initializeModels creates them one at a time in a fixed
 * order and initializes each one before moving to the next. The properties can be set only there,
 * so they stay null until that call. An IOException stops the sequence and is only logged, which
 * leaves the models created before it set and the later ones null.
 */
package com.zendebex.mdr.data.tflite

import android.content.res.AssetManager
import com.zendebex.mdr.utils.Logger
import java.io.IOException

/** Init and host the tflite models for the document detection. */
class TFLiteModelManager(private val assetManager: AssetManager) {
    /**
     * Stays null until initializeModels reaches it, so callers must check for null.
     */
    var segmentationDetector: YoloDetector? = null
        private set
    var invertedDocClassifier: TFLiteClassifier? = null
        private set
    var blurDetector: TFLiteClassifier? = null
        private set
    var docTypeClassifier: TFLiteClassifier? = null
        private set
    var mrzLinesDetector: YoloDetector? = null
        private set
    var passportCategoryDetector: YoloDetector? = null
        private set


    /** Initialize the tflite models for the document detection. */
    fun initializeModels() {
        Logger.instance.debug("invoked")
        // Only IOException is caught; TFLiteClassifier.initialize wraps its other load failures in
        // RuntimeException, which passes through to the caller.
        try {
            segmentationDetector = YoloDetector(
                "tflite/Document_Segmentation_YOLO_n_416_20_integer_quant.tflite",
                416,
                1,
                assetManager,
                scoreThreshold = 0.25f,
                nmsThreshold = 0.25F,
                nThreads = 4
            )
            // The !! is needed because a mutable nullable property cannot be smart-cast after
            // assignment.
            segmentationDetector!!.initInterpreter()

            docTypeClassifier = TFLiteClassifier(
                "tflite/Document_Type_Classification_Dataset_n_416_10_V1_int8.tflite",
                assetManager,
                numberThreads = 4
            )
            docTypeClassifier!!.initialize()

            // If this load fails, mrzLinesDetector, passportCategoryDetector and blurDetector stay
            // null, while segmentationDetector and docTypeClassifier are already usable.
            invertedDocClassifier =
                TFLiteClassifier("tflite/Doc_Classification_Inverted_Normal_n_320_10_int8.tflite", assetManager, 4)
            invertedDocClassifier!!.initialize()

            // All three YOLO detectors use the same score and NMS thresholds of 0.25.
            mrzLinesDetector = YoloDetector(
                "tflite/GCC_ALL_MRZ_LINES_n_640_30_V1_int8.tflite",
                640,
                28,
                assetManager,
                scoreThreshold = 0.25f,
                nmsThreshold = 0.25F,
                nThreads = 4
            )
            mrzLinesDetector!!.initInterpreter()

            passportCategoryDetector = YoloDetector(
                "tflite/Passport_CATEGORY_All_n_640_30_int8.tflite",
                640,
                31,
                assetManager,
                scoreThreshold = 0.25f,
                nmsThreshold = 0.25F,
                nThreads = 4
            )
            passportCategoryDetector!!.initInterpreter()

            blurDetector =
                TFLiteClassifier("tflite/blur_detect_V2_int8.tflite", assetManager, 4)
            blurDetector!!.initialize()

            Logger.instance.debug("TFLiteModelManager:initializeModels-> models loaded successfully.")
        } catch (err: IOException) {
            Logger.instance.error("TFLiteModelManager:initializeModels-> Error:" + err.message)
        }
    }
}
