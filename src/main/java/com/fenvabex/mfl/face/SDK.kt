/*
 * Singleton entry point that starts a licensed liveness core, launches face capture through an
 * MFLView and turns best-face crops into portraits carrying embedded XMP metadata, a hash, an
 * encrypted image and a thumbnail. Calls must come in order: initialize checks the camera and
 * configuration, stores the key, registers the lifecycle listener and starts the core
 * asynchronously, and the core's success callback records the version and sets isInitialized. Next
 * setMflView, then startProcess, which checks that flag, stores the handlers, resets the shared
 * result and opens the capture screen. generateXMPData appends portraits to that same result.
 * Cancel and failure paths in faceCaptureActionListener delete media, hand the result to
 * completionHandler and clear it.
 */
package com.fenvabex.mfl.face

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ThumbnailUtils
import android.os.Build
import android.provider.Settings
import android.util.Base64
import com.fenvabex.mfl.R
import com.fenvabex.mfl.face.bestface.FaceCrop
import com.fenvabex.mfl.face.bestface.Portrait
import com.fenvabex.mfl.face.command.ExecutionFeedback
import com.fenvabex.mfl.face.command.LivenessCommand
import com.fenvabex.mfl.face.liveness.Liveness
import com.fenvabex.mfl.face.model.EFRSDKConfigurationData
import com.fenvabex.mfl.face.model.Feedback
import com.fenvabex.mfl.face.model.FeedbackMessage
import com.fenvabex.mfl.face.model.FeedbackMessageDescriptor
import com.fenvabex.mfl.face.model.LivenessResponseData
import com.fenvabex.mfl.face.model.ModelConstants
import com.fenvabex.mfl.face.model.ProcessStatus
import com.fenvabex.mfl.face.model.SecretKey
import com.fenvabex.mfl.face.pl.FaceCaptureActionListener
import com.fenvabex.mfl.face.util.HashUtil
import com.fenvabex.mfl.face.util.ImageMetadataUtil
import com.fenvabex.mfl.face.util.DeviceUtil
import com.fenvabex.mfl.face.util.Logger
import com.google.gson.Gson
import com.calnevia.live.core.PureLiveLivenessSDK
import com.calnevia.live.core.StatusListener
import com.calnevia.live.core.model.PureLiveAttemptsSettings
import com.calnevia.live.exceptions.LicenseException
import com.calnevia.live.exceptions.PureLiveException
import com.calnevia.live.security.LicenseSource
import com.calnevia.live.security.model.LicensePayload
import pixy.meta.Metadata
import pixy.meta.jpeg.JpegXMP
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The constructor is private, so the one instance comes from getInstance. Property initializers
 * and the init block run in source order, so the listener and callback fields exist before init
 * wires them up.
 */
class SDK private constructor() {

    /**
     * Marker interface with no members. The init block passes an instance of it to
     * executionFeedback.
     */
    interface ExecutionCallback

    /** Hands the SDK to ExecutionFeedback, which completes the capture with it. */
    class ExecutionInternalCallback(@JvmField val sdk: SDK) : ExecutionCallback
    /**
     * startProcess requires one and rejects null. The feedbackHandler property is read-only from
     * outside this class.
     */
    interface FeedbackHandler {
        fun onFeedback(feedback: Feedback)
    }
    /**
     * Gets the shared result when capture is cancelled or fails. The listener then sets
     * completionHandler to null, so a second report finds null and only logs.
     */
    interface CompletionHandler {
        fun onCompleted(result: Result)
    }
    /**
     * Declared as a fun interface so Kotlin callers can pass a lambda. It receives OK,
     * INCOMPATIBLE_HARDWARE, INVALID_LICENSE or whatever message verifyConfiguration returned.
     */
    fun interface InitializationHandler {
        fun onInitialisationCompleted(message: FeedbackMessage)
    }

    @JvmField
    var frameShape: FrameStyle = FrameStyle.OVAL
    @JvmField
    var frameColorNeutralFeedbackMessage: Int = Color.parseColor("#4CAF50")
    @JvmField
    var frameColorWarningFeedbackMessage: Int = Color.parseColor("#F44336")
    @JvmField
    var frameCornerRadius = 6.0f
    @JvmField
    var frameStrokeWidth = 3.0f
    @JvmField
    var hintVerticalPosition: Int = 30
    @JvmField
    var enableDebug = false

    /**
     * Set only through setMflView. startProcess dereferences it with !!, so setMflView must run
     * before startProcess.
     */
    private var mflView: MFLView? = null

    /**
     * initialize sets this. deletePureliveMedia skips folder cleanup while it is null, and
     * generateXMPData asserts that it is non-null.
     */
    @JvmField
    var context: Activity? = null

    @JvmField
    var completionHandler: CompletionHandler? = null

    var feedbackHandler: FeedbackHandler? = null
        private set

    @JvmField
    val liveness: Liveness
    @JvmField
    val result: Result
    @JvmField
    val executionCommand: LivenessCommand
    @JvmField
    val executionFeedback: ExecutionFeedback

    /**
     * Only the core's success callback sets this to true, and nothing in this class sets it back
     * to false.
     */
    private var isInitialized = false

    /**
     * resetSDKState clears this list before each run. The null-safe call tolerates a list that was
     * never assigned.
     */
    @JvmField
    var faceCropList: ArrayList<FaceCrop>? = null

    @JvmField
    var faceImageFilePath: String? = null

    /**
     * Copied from the configuration only when verification returns OK. generateXMPData writes it
     * as TemporaryKey and falls back to code 0L when it is absent.
     */
    var hmacSecretKey: SecretKey? = null
        private set

    /**
     * Stays null until the core reports license success. generateXMPData dereferences it with !!
     * when it writes Expiry and Tool.
     */
    val version: Version?
        get() {
            return sdkVersion
        }

    private var sdkVersion: Version? = null

    /**
     * initialize registers this listener on the application. stopProcess reads the activity it
     * tracks to decide between finishing the screen and cancelling directly.
     */
    private val clientActivityStateListener: ClientActivityStateListener
    val faceCaptureActionListener: FaceCaptureActionListener = object : FaceCaptureActionListener {
        override fun onFaceCaptureCancelled() {

            Logger.debug("faceCaptureActionListener-> onFaceCaptureCancelled().")

            this@SDK.deletePureliveMedia()

            // The portraits are cleared and the status set to STOPPED before the handler runs, so
            // the client sees a stopped, empty result instead of partial portraits.
            getInstance().result.bestFaceResult.portraits.clear()
            getInstance().result.lastWarningMessage = arrayOf(FeedbackMessage.ACTION_STOPPED)
            getInstance().result.bestFaceResult.status = ProcessStatus.STOPPED
            if (getInstance().completionHandler != null) {
                getInstance().completionHandler?.onCompleted(getInstance().result)
            } else
                Logger.debug("FaceCaptureActionListener-> onFaceCaptureCancelled(): completionHandler is null!")

            // The handler is cleared even when it was already null, so the next run must supply a
            // new one through startProcess.
            getInstance().completionHandler = null
        }

        // Unlike cancellation, failure passes the result through as it stands, with no status
        // change and no clearing of portraits.
        override fun onFaceCaptureFailed() {
            Logger.debug("faceCaptureActionListener-> onFaceCaptureFailed().")

            this@SDK.deletePureliveMedia()
            if(getInstance().completionHandler != null) {
                getInstance().completionHandler?.onCompleted(getInstance().result)
                getInstance().completionHandler = null
            } else
                Logger.debug("faceCaptureActionListener-> onFaceCaptureFailed(): completionHandler is null!")
        }
    }

    /**
     * This is declared before the init block so it is already assigned when init hands it to
     * executionFeedback. Moving it below init would pass an unassigned value.
     */
    @JvmField
    val executionInternalCallback: ExecutionCallback = ExecutionInternalCallback(this)

    init {
        liveness = Liveness()
        result = Result()
        executionCommand = LivenessCommand()
        // The command must exist first because ExecutionFeedback takes it in its constructor.
        executionFeedback = ExecutionFeedback(executionCommand)
        executionFeedback.setExecutionInternalCallback(executionInternalCallback)
        clientActivityStateListener = ClientActivityStateListener()
    }

    companion object {

        @Volatile
        private var instance: SDK? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): SDK {

            if (instance ==null) {
                synchronized(SDK::class.java) {
                    if (instance ==null) {
                        instance = SDK()
                        Logger.debug("Pure Live SDK instance created.")
                    }

                }
            }

            return instance!!
        }
    }

    /**
     * Null arguments throw IllegalArgumentException from require. The context is stored before the
     * configuration check, so a call that then fails on null configuration still leaves context
     * set. When the front camera is missing, it returns early without storing the key or
     * registering the listener.
     */
    fun initialize(context: Activity?, sdkConfigurationData: EFRSDKConfigurationData?, handler: InitializationHandler) {

        Logger.debug("SDK.initialize() invoked from client application.")

        require(context != null) { "SDK initialize called with null activity context." }
        this.context = context

        require(sdkConfigurationData != null) { "SDK initialize called with null configuration data." }

        if (!DeviceUtil.hasFrontCamera()) {
            Logger.debug("initialize()-> This device doesn't have front camera.")
            handler.onInitialisationCompleted(FeedbackMessage.INCOMPATIBLE_HARDWARE)
            return
        }

        val inConfiguration = sdkConfigurationData.configuration.data
        // Any message other than OK goes straight to the handler, and the core is not started.
        val message: FeedbackMessage = executionCommand.verifyConfiguration(context, inConfiguration)

        if (message == FeedbackMessage.OK) {
            hmacSecretKey = sdkConfigurationData.secretKey

            // Register activity state listener to observer client application activity state change events.
            context?.application?.registerActivityLifecycleCallbacks(clientActivityStateListener)

            // The returned path may be null or empty. initialPureLiveSDK then falls back to the
            // license bundled in raw resources.
            val filenameToSave = executionCommand.verifyLicense(context)

            initialPureLiveSDK(context, filenameToSave, handler)

        } else {
            handler.onInitialisationCompleted(message)
        }
    }

    /**
     * When the tracked foreground activity is the liveness screen, matched by exact
     * localClassName, it is finished. Otherwise the cancel path runs directly, which deletes media
     * and reports the result.
     */
    fun stopProcess() {

        Logger.debug("stopProcess() invoked.")

        val currentActivity = clientActivityStateListener.activity
        if (currentActivity != null && currentActivity.localClassName.equals("com.calnevia.live.screens.LivenessActivity")) {
            Logger.debug("stopProcess-> pure live camera activity destroyed.")
            currentActivity.finish()
        } else {
            Logger.debug("stopProcess-> pure live camera activity not active, closing SDK.")
            faceCaptureActionListener.onFaceCaptureCancelled()
            // Callback to client is handled inside onFaceCaptureCancelled() method. So not needed here.
        }
    }

    private fun cropFaceByBoundingBox(modelConstants: ModelConstants, bitmap: Bitmap?): Bitmap {
        throw NullPointerException()
    }

    /**
     * Clearing the core's action videos throws when the core was never initialized, and that is
     * caught and logged. Afterwards every entry in the private pl_media directory is deleted one
     * level deep; File.delete returns false for a non-empty subdirectory.
     */
    fun deletePureliveMedia() {

        try {
            PureLiveLivenessSDK.clearActionVideos()
        } catch (ex: Exception) {
            Logger.error("deletePureliveMedia()-> pure live CORE is not initialized.")
        }

        context?.let {
            val contextWrapper = ContextWrapper(it)
            val directory = contextWrapper.getDir("pl_media", Context.MODE_PRIVATE)

            val listOfFile = directory.list()
            for (i in listOfFile!!.indices) {
                val f = File(directory, listOfFile[i])
                val deleted = f.delete()
                Logger.debug("deletePureliveMedia()-> media delete status, is deleted:$deleted")
            }
        }
    }

    /**
     * Runs once per FaceCrop and appends one Portrait each to the shared result, so N crops add N
     * portraits. The response's image hash is the only entry in hashTokenList, so MediaID holds
     * one value.
     */
    fun generateXMPData(lastBestFaces: ArrayList<FaceCrop>, livenessResponseData: LivenessResponseData) {
        Logger.debug("generateXMPData-> Generating meta data and hash for image(s).")

        val util = ImageMetadataUtil.getInstance()
        val hashTokenList = ArrayList<String>()
        hashTokenList.add(livenessResponseData.hashData.image)

        for (faceCrop in lastBestFaces) {
            val portrait = Portrait()
            portrait.feedbackMessage = faceCrop.feedbackMessages
            val context: Activity = this.context!!
            val requestID = livenessResponseData.requestId
            val tsKey = livenessResponseData.tsKey
            // The crop is saved under two names. Further down, face_1.jpg and face_2.jpg in the
            // private faceDir directory are read, rewritten and deleted.
            util.saveImage(faceCrop.image, "face_1", context)
            util.saveImage(faceCrop.image, "face_2", context)
            val androidId: String = Settings.Secure.getString(context.contentResolver,
                    Settings.Secure.ANDROID_ID)

            val baseJsonXmp = StringBuilder()
            baseJsonXmp.append("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">")
                    .append("<EFR>")
                    .append("{\"Device\" :")
                    .append("\"")
            val manufacturer = Build.MANUFACTURER
            var model = Build.MODEL
            // The comparison ignores case. For example, manufacturer "Acme" with model "X1"
            // becomes "Acme X1", while a model already starting with "acme" is kept as it is.
            if (!model.lowercase(Locale.getDefault()).startsWith(manufacturer.lowercase(Locale.getDefault()))) {
                model = "$manufacturer $model"
            }

            baseJsonXmp.append(model)
            baseJsonXmp.append("\"")

            baseJsonXmp.append(",")
                    .append("\"FeedbackMessage\"")
                    .append(" : [")
            for(feedBack in faceCrop.feedbackMessages) {
                baseJsonXmp.append("{\"Code\" :")
                        .append(feedBack.value)
                        .append("},")
            }
            // Cuts the comma left after the last feedback entry before the array is closed.
            baseJsonXmp.setLength(baseJsonXmp.length - 1)

            baseJsonXmp.append("]")

            // The pattern puts one space between an eight-digit date and a six-digit time, so
            // split(" ") gives CreatedDate at index 0 and CreatedTime at index 1.
            val timeStamp: String = SimpleDateFormat("yyyyMMdd HHmmss",
                    Locale.getDefault()).format(Calendar.getInstance().time)
            val timeAndDateArray = timeStamp.split(" ")

            baseJsonXmp.append(", \"CreatedDate\" :")
                    .append("\"")
                    .append(timeAndDateArray[0])
                    .append("\"")

                    .append(", \"CreatedTime\" :")
                    .append("\"")
                    .append(timeAndDateArray[1])
                    .append("\"")

                    .append(",\"Landmarks\" : { \"LeftEye\" : { \"X\" :")
                    .append("\"")
                    .append(faceCrop.leftEye.x)
                    .append("\"")

                    .append(",\"Y\" :")
                    .append("\"")
                    .append(faceCrop.leftEye.y)
                    .append("\"}")

                    .append(",\"RightEye\" : { \"X\" :")
                    .append("\"")
                    .append(faceCrop.rightEye.x)
                    .append("\"")

                    .append(",\"Y\" :")
                    .append("\"")
                    .append(faceCrop.rightEye.y)
                    .append("\"}}")
                    .append(",\"Checks\" :")
                    .append("[")


            // Writes the name of each configured liveness check code as a quoted string. The !!
            // throws when the singleton or its check list is null.
            for (livenessCheck in instance?.liveness?.processingLivenessChecks!!) {
                baseJsonXmp.append("\"")
                        .append(livenessCheck.code.name)
                        .append("\",")
            }

            baseJsonXmp.setLength(baseJsonXmp.length - 1)
            baseJsonXmp.append("]")


            baseJsonXmp.append(",\"OverallStatus\" :")
                    .append("\"")
                    .append(instance?.result?.bestFaceResult?.status.toString())
                    .append("\"")


                baseJsonXmp.append(",\"MediaID\" :[")
            for (multiHash in hashTokenList) {
                baseJsonXmp.append("\"")
                        .append(multiHash)
                        .append("\",")
            }

            // Removes the trailing comma after the last media hash.
            baseJsonXmp.setLength(baseJsonXmp.length - 1)
            baseJsonXmp.append("]")


            // A null tsKey is written as an empty string, so the key is always present in the
            // JSON.
            baseJsonXmp.append(",\"RequestID\" :")
                   .append("\"")
                   .append(requestID)
                   .append("\"")

                   .append(",\"tsKey\" :")
                   .append("\"")
                   .append(tsKey?:"")
                   .append("\"")
                   .append(",\"deviceInfo\" : ")
                   .append("{ \"BundleId\" :")
                   .append("\"")
                   .append(context.packageName)
                   .append("\"")
                   .append(",\"DeviceType\" :")
                   .append("\"Android")
                   .append("\"")
                   .append(",\"Expiry\" :")
                   .append("\"")
                   .append(instance?.version!!.expiryDate)
                   .append("\"")
                   .append(",\"OSVersion\" :")
                   .append("\"")
                   .append(Build.VERSION.SDK_INT)
                   .append("\"")
                   .append(",\"TimeStamp\" :")
                   .append("\"")
                   .append(System.currentTimeMillis())
                   .append("\"")
                   .append(",\"DeviceID\" :")
                   .append("\"")
                   .append(androidId)
                   .append("\"")

            // TemporaryKey sits inside deviceInfo and is added only when a key was stored during
            // initialize. Its value is Base64 without line breaks so it stays on one JSON line.
            val key: SecretKey? = instance?.hmacSecretKey
            if (key != null) {
                baseJsonXmp.append(",\"TemporaryKey\" : {")
                    .append(" \"code\" :")
                    .append("\"")
                    .append(key.code)
                    .append("\"")

                    .append(",\"expiry\" :")
                    .append("\"")
                    .append(key.expiryDateTime)
                    .append("\"")

                    .append(",\"value\" :")
                    .append("\"")
                    .append(String(Base64.encode(key.value, Base64.NO_WRAP)))
                    .append("\"}")
            }

                  // The first brace closes deviceInfo. The final quote and brace before the
                  // closing XMP tags close the top-level object opened at Device. Tool joins the
                  // version parts as integers, as in major.minor.patch.
                  baseJsonXmp.append("}")
                  .append(",\"faceBounds\" : {}")
                  .append(",\"faceLandmarks\" : {}")
                  .append(",\"DistanceFromPhone\" :")
                  .append("\"")
                  .append(faceCrop.distance.toInt())
                  .append("\"")
                  .append(",\"Sharpness\" :")
                  .append("\"")
                  .append(- 1)
                  .append("\"")
                  .append(",\"Tool\" :")
                  .append("\"EFR MobileSDK ")
                  .append(instance?.version!!.major.toInt().toString() +
                          "." + instance?.version!!.minor.toInt() +
                          "." + instance?.version!!.patch.toInt())
                  .append("\" }" )
                  .append("</EFR></x:xmpmeta>")

            val xmp: String = baseJsonXmp.toString()
            val wrapper = ContextWrapper(context)
            val directory= wrapper.getDir("faceDir", Context.MODE_PRIVATE)
            val oldPicture= File(directory, "face_1.jpg")
            val newPicture= File(directory, "face_2.jpg")

            // Metadata.insertXMP copies face_1.jpg into face_2.jpg with the XMP packet inserted.
            // The finally block deletes face_1.jpg whether or not the copy worked.
            try {
                val inputStream = FileInputStream(oldPicture)
                val outputStream= FileOutputStream(newPicture)
                Metadata.insertXMP(inputStream, outputStream, JpegXMP(xmp)
                )
                inputStream.close()
                outputStream.close()

            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                Logger.debug("INFO-> best face input temp image deleted, is deleted: ${oldPicture.delete()}")
            }

            // A missing face_2.jpg leaves newPictureStream null, and the !! in the read loop below then throws.
            val newPictureStream: FileInputStream? = try {
                FileInputStream(newPicture)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                null
            }

            // Reads face_2.jpg into memory in 1024-byte chunks until read returns -1.
            val byteBuffer = ByteArrayOutputStream()
            try {
                val buf = ByteArray(1024)
                var n: Int
                while (newPictureStream!!.read(buf).also { n = it } != -1) {
                    byteBuffer.write(buf, 0, n)
                }
            } catch (ex: IOException) {
                ex.printStackTrace()
            } finally {
                // face_2.jpg is closed and deleted after reading, whether or not the read completed.
                runCatching { newPictureStream?.close() }
                val deleted = newPicture.delete()
                Logger.debug("INFO-> best face image deleted after xmp generation, is deleted: $deleted")
            }

            // When no key is stored, 0L is passed to the second XMP generator.
            val secretKeyCode = instance?.hmacSecretKey?.code ?: 0L

            val imageByteArray: ByteArray = byteBuffer.toByteArray()

            // The second XMP block is appended after the JPEG bytes, not inserted into them. The
            // hash, the encrypted image and the thumbnail are all derived from this combined
            // array.
            val outputStream = ByteArrayOutputStream()
            try {
                val xmpData = ImageMetadataUtil.generatePhotoManagerXMP(secretKeyCode)
                outputStream.write(imageByteArray)
                outputStream.write(xmpData)
            } catch (e: IOException) {
                e.printStackTrace()
            }

            val actualImageBytes = outputStream.toByteArray()

            // The hash is taken over exactly the bytes that are then encoded and encrypted, so
            // imageHash matches the content of portrait.image.
            val imageHash: String = String(Base64.encode(HashUtil.hash(actualImageBytes), Base64.NO_WRAP))
            portrait.imageHash = imageHash

            val encodedString: String = String(Base64.encode(actualImageBytes, Base64.NO_WRAP))
            // The combined bytes are Base64-encoded without wrapping, then passed through
            // encryptFaceImage.
            portrait.image = executionCommand.encryptFaceImage(encodedString)

            // ThumbnailUtils.extractThumbnail scales and centre-crops the decoded bitmap to 91 by
            // 130 pixels. It is then saved as JPEG at quality 100 and Base64-encoded without
            // wrapping.
            val bitmap = BitmapFactory.decodeByteArray(actualImageBytes, 0, actualImageBytes.size)
            val thumbnail = ThumbnailUtils.extractThumbnail(bitmap, 91, 130)
            val byteArrayOutputStream = ByteArrayOutputStream()
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
            val thumbByte = byteArrayOutputStream.toByteArray()
            val thumbEncoded = Base64.encodeToString(thumbByte, Base64.NO_WRAP)

            portrait.thumbnail = thumbEncoded

            // Portraits build up on the shared result, and startProcess clears them through
            // resetSDKState before the next run.
            instance?.result?.bestFaceResult?.portraits?.add(portrait)
        }
    }

    /**
     * Uses the license file path when there is one, and the bundled raw license otherwise.
     * PureLiveLivenessSDK.init reports through the listener, and both outcomes move to the UI
     * thread before calling the handler. Only a LicenseException thrown synchronously by init is
     * caught here.
     */
    private fun initialPureLiveSDK(context: Activity, licensePath: String?, handler: InitializationHandler) {
        Logger.debug("initialPureLiveSDK() invoked.")

        try {
            val sources = ArrayList<LicenseSource>()

            if (licensePath.isNullOrEmpty()) {
                Logger.debug("initialLivenessSDK()-> file path is invalid, loading license from RAW folder.")
                sources.add(LicenseSource.LicenseAssetId(R.raw.forensics))
            } else {
                Logger.debug("initialLivenessSDK()-> loaded pure live license file from local storage.")
                sources.add(LicenseSource.LicenseFilePath(licensePath))
            }

            PureLiveLivenessSDK.init(context, sources, object : StatusListener<LicensePayload> {
                override fun onSuccess(data: LicensePayload) {
                    context.runOnUiThread {
                        Logger.debug("initialLivenessSDK()-> SUCCESS.")
                        this@SDK.setVersion(data)

                        // Attempt settings are applied to the core configuration after the license
                        // succeeds and before OK is reported.
                        val attemptSettings = PureLiveAttemptsSettings(1, 1)
                        PureLiveLivenessSDK.config.attemptSettings = attemptSettings

                        // The flag is set before the handler runs, so a handler that calls
                        // startProcess right away passes its check.
                        isInitialized = true
                        handler.onInitialisationCompleted(FeedbackMessage.OK)
                    }
                }

                override fun onError(ex: PureLiveException) {
                    context.runOnUiThread {
                        Logger.debug("initialLivenessSDK()-> ERROR : " + ex.message)
                        handler.onInitialisationCompleted(FeedbackMessage.INVALID_LICENSE)
                    }
                }

                override fun onStatusChanged(status: String) {}
            })

        } catch (ex: LicenseException) {
            Logger.debug("initialLivenessSDK()-> EXCEPTION : " + ex.message)
            ex.printStackTrace()
            handler.onInitialisationCompleted(FeedbackMessage.INVALID_LICENSE)
        }
    }

    val availableFeedbackMessages: Array<FeedbackMessageDescriptor?>
        get() = FeedbackMessageDescriptor.getFeedbackMessageDescriptor()

    /**
     * Reading the core's customization throws a RuntimeException while the core is uninitialized,
     * and that gives false. Otherwise the result is the local flag, which is only true after
     * license success.
     */
    val isSDKInitialized: Boolean
        get() {
            try {
                PureLiveLivenessSDK.config.customization
            } catch (ex: RuntimeException) {
                Logger.debug("isSDKInitialized-> pure live CORE is not initialized.")
                return false
            }
            Logger.debug("isSDKInitialized-> SDK initialization state=$isInitialized")
            return isInitialized
        }

    /**
     * A null locale is ignored, and the core keeps its current locale.
     */
    fun setLanguage(locale: Locale?) {
        if (locale != null) {
            PureLiveLivenessSDK.config.locale = locale
        }
    }

    /**
     * A null view throws IllegalArgumentException and leaves any previously set view in place.
     */
    fun setMflView(mflView: MFLView?) {
        if (mflView == null) {
            throw IllegalArgumentException("MFLView should not be null.")
        }

        Logger.debug("setMflView() invoked with id= ${mflView.id}")
        this.mflView = mflView
    }

    /**
     * Throws IllegalStateException when not initialized. The handlers are stored before their null
     * checks, so a call rejected for a null handler still replaces the earlier handlers.
     */
    fun startProcess(completionHandler: CompletionHandler?, feedbackHandler: FeedbackHandler?) {
        Logger.debug("startProcess() invoked, initialisation state is=$isInitialized")

        if (!isInitialized)
            throw IllegalStateException("SDK is not initialized.")

        this.completionHandler = completionHandler
        this.feedbackHandler = feedbackHandler

        if (completionHandler == null)
            throw IllegalStateException("CompletionHandler cannot not be null.")

        if (feedbackHandler == null)
            throw IllegalStateException("FeedbackHandler cannot not be null.")

        // The reset must happen before the screen opens so that portraits and crops from an
        // earlier run do not reach this run's result.
        resetSDKState()
        mflView!!.startLivenessActivity()
    }

    private fun resetSDKState() {

        Logger.debug("resetSDKState() invoked.")

        result.resetValues()

        faceCropList?.clear()

        faceImageFilePath = null
    }

    /**
     * expires is read as seconds and turned into milliseconds through a float, so "60" becomes
     * 60000 ms. A null payload leaves the expiry null, which generateXMPData then writes into
     * Expiry.
     */
    private fun setVersion(payload: LicensePayload?) {
        sdkVersion = if (payload == null) {
            Version("4.1.16", null)
        } else {
            val date = Date((payload.expires!!.toFloat() * 1000.0f).toLong())
            Version("4.1.16", date.toString())
        }
    }

}
