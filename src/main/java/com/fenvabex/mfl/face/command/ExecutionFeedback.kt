/*
 * Turns a server's encrypted liveness reply into the final pass or fail result on the SDK
 * singleton, and puts a deadline on that reply. startFeedbackWaitTimer arms a one-shot timer of
 * feedbackTimeout seconds. execute, called with the reply, sets isTimerCancelled, cancels the
 * timer, then has processLivenessResult decrypt, signature-check, parse and vet the reply.
 * Whichever of execute or the timeout runs first writes status and warning into
 * SDK.getInstance().result, hands it to the completion handler and nulls that handler.
 * setExecutionInternalCallback must be given an SDK.ExecutionInternalCallback before either path
 * runs, since both cast to that type.
 */
package com.fenvabex.mfl.face.command

import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.fenvabex.mfl.face.SDK
import com.fenvabex.mfl.face.encryption.HybridCipher
import com.fenvabex.mfl.face.liveness.LivenessCheckProcess
import com.fenvabex.mfl.face.model.EFRSDKResponseData
import com.fenvabex.mfl.face.model.Feedback
import com.fenvabex.mfl.face.model.FeedbackMessage
import com.fenvabex.mfl.face.model.LivenessCheckState
import com.fenvabex.mfl.face.model.LivenessResponseData
import com.fenvabex.mfl.face.model.ProcessStatus
import com.fenvabex.mfl.face.pl.AnalysisStatus
import com.fenvabex.mfl.face.util.Logger
import com.google.gson.Gson
import java.util.Timer
import java.util.TimerTask
import java.util.regex.Pattern

class ExecutionFeedback(private val executionCommand: LivenessCommand) {

    /**
     * Held in seconds and multiplied by 1000 when scheduling; the default of 200 is used until
     * setFeedbackWaitTime is called and is not clamped.
     */
    private var feedbackTimeout = 200
    private var countdownTimer = Timer()
    /**
     * Lets a timer task that is already running when the reply arrives skip the timeout path;
     * startFeedbackWaitTimer resets it to false.
     */
    private var isTimerCancelled = false
    var executionFeedbackHandler: ExecutionFeedbackHandler? = null
        private set

    private var executionInternalCallback: SDK.ExecutionCallback? = null

    interface ExecutionFeedbackHandler {
        fun onExecutionFeedback(feedback: String)
    }

    fun setHandler(executionFeedbackHandler: ExecutionFeedbackHandler?) {
        this.executionFeedbackHandler = executionFeedbackHandler
    }

    fun setExecutionInternalCallback(executionInternalCallback: SDK.ExecutionCallback?) {
        this.executionInternalCallback = executionInternalCallback
    }

    fun execute(data: EFRSDKResponseData) {
        Logger.info("ExecutionFeedback.execute() invoked from client application.")
        // The flag is set as well as cancelling, because Timer.cancel does not stop a task whose
        // run() has already begun.
        isTimerCancelled = true
        countdownTimer.cancel()

        // data.data must be non-null here, or the !! throws a NullPointerException.
        val feedbackMessage = processLivenessResult(executionCommand, data.data!!)

        // The cast throws if no callback was set or if it is an ExecutionCallback of another type.
        val callback: SDK.ExecutionInternalCallback = this.executionInternalCallback as SDK.ExecutionInternalCallback

        val sdk: SDK = callback.sdk

        // Only OK passes; SERVER_FAILURE and SPOOFING_DETECTED both take the failure branch.
        if(feedbackMessage == FeedbackMessage.OK) {
            SDK.getInstance().result.lastWarningMessage = arrayOf(feedbackMessage)
            SDK.getInstance().result.bestFaceResult.status = ProcessStatus.PASSED

            Logger.info("ExecutionInternalCallback-> onExecutionCompleted(): no face information from server!")
            // Must be non-null on this path, which processLivenessResult reaches only after a
            // successful parse.
            val livenessResponseData: LivenessResponseData = sdk.executionCommand.livenessResponseData!!
            sdk.generateXMPData(sdk.faceCropList ?: arrayListOf(), livenessResponseData)
        } else{
            // Portraits are cleared so no face images go back with a FAILED result.
            SDK.getInstance().result.bestFaceResult.portraits.clear()
            SDK.getInstance().result.lastWarningMessage = arrayOf(feedbackMessage)
            SDK.getInstance().result.bestFaceResult.status = ProcessStatus.FAILED
        }

        if (SDK.getInstance().completionHandler != null) {
            // Return the best result to completion callback.
            SDK.getInstance().completionHandler?.onCompleted(SDK.getInstance().result)
            // Nulling the handler makes delivery one-shot: if the timeout fires later it finds no
            // handler and only logs.
            SDK.getInstance().completionHandler = null
        } else {
            Logger.info("ExecutionInternalCallback-> onExecutionCompleted(): completionHandler is null!")
        }

        Logger.info("submitFaceForLivenessCheck(onExecutionCompleted)-> face liveness result sent to client application.")

        Logger.info(sdk.context)
    }

    /**
     * Expects four dot-separated parts: ciphertext, IV, key and signature, passed to decrypt in
     * data, key, IV order. The signature is checked against the Base64 (DEFAULT flags, so with
     * line breaks) of the UTF-8 plaintext, using executionCommand.statusMessage. Format or
     * signature problems give SERVER_FAILURE, failed content checks give SPOOFING_DETECTED.
     */
    private fun processLivenessResult(executionCommand: LivenessCommand, responseData: String): FeedbackMessage {
        Logger.info("ExecutionCommand.processLivenessResult() invoked.")

        // Pattern.split drops trailing empty strings, so "a.b.c." yields three parts and is
        // rejected; parts beyond the fourth are ignored.
        val parts = Pattern.compile("\\.").split(responseData)
        if (parts.size < 4) {
            Logger.info("processLivenessResult-> invalid configuration, config size is ${parts.size}")
            return FeedbackMessage.SERVER_FAILURE
        }
        val aesEncryptedData: String = parts[0]
        val aesIVKey: String = parts[1]
        val aesKey: String = parts[2]
        val rsaSignature: String = parts[3]
        // decrypt runs outside the try, so an exception it throws propagates out of execute
        // instead of becoming SERVER_FAILURE.
        val aesDecryptedData = HybridCipher.decrypt(aesEncryptedData, aesKey, aesIVKey)
        val decryptedBytes = aesDecryptedData.toByteArray(Charsets.UTF_8)
        val base64Command: ByteArray = Base64.encode(decryptedBytes, Base64.DEFAULT)
        val sign = String(base64Command)

        try {
            val verifyStatus =
                    HybridCipher.verifySignature(sign, rsaSignature, executionCommand.statusMessage)
            Logger.info("processLivenessResult-> signature verification status $verifyStatus")
            if (!verifyStatus) {
                return FeedbackMessage.SERVER_FAILURE
            }
        } catch (e: Exception) {
            Logger.error("processLivenessResult-> exception thrown ${e.message}")
            return FeedbackMessage.SERVER_FAILURE
        }

        val livenessResultData = Gson().fromJson(aesDecryptedData, LivenessResponseData::class.java)
        // Stored before the content checks, so the command keeps the parsed data even when the
        // result is SPOOFING_DETECTED.
        executionCommand.livenessResponseData = livenessResultData

        var livenessStatus = AnalysisStatus.SUCCESS

        if (livenessResultData == null) {
            Logger.info("processLivenessResult-> livenessResultData is null.")
            livenessStatus = AnalysisStatus.FAILED

        } else {

            // A timestamp-key failure returns at once and overrides the image checks.
            val tsFeedbackMessage = verifyTimestampSignature(livenessResultData.tsKey, executionCommand)
            if(tsFeedbackMessage != FeedbackMessage.OK) {
                return FeedbackMessage.SERVER_FAILURE
            }

            // The server's image hash must equal the session token held by the command.
            if (livenessResultData.hashData.image != executionCommand.sessionToken) {
                Logger.info("processLivenessResult-> image hash is different.")
                livenessStatus = AnalysisStatus.FAILED
            }
            // One failing image fails the whole check.
            for (image in livenessResultData.result.images.orEmpty()) {
                if (image.passed.not()) {
                    livenessStatus = AnalysisStatus.FAILED
                }
            }
            // A missing or empty image list also fails, so a reply with no images cannot pass.
            if (livenessResultData.result.images.isNullOrEmpty()) {
                Logger.info("processLivenessResult-> image list size is zero.")
                livenessStatus = AnalysisStatus.FAILED
            }
        }
        // Example: hash matches and three images come back, one with passed false, so the status
        // is FAILED and SPOOFING_DETECTED is returned.
        return if (livenessStatus == AnalysisStatus.SUCCESS) {
            FeedbackMessage.OK
        } else {
            FeedbackMessage.SPOOFING_DETECTED
        }
    }

    /**
     * Uses the same four-part format and signature check as the main reply. A null or empty key
     * returns OK, so the check is optional; here decrypt sits inside the try, so any exception
     * gives SERVER_FAILURE.
     */
    private fun verifyTimestampSignature(tsKeyData: String?, executionCommand: LivenessCommand) : FeedbackMessage {

        if (tsKeyData == null || tsKeyData.isEmpty()) {
            Logger.info("verifyTimestampSignature-> ts key is null or empty, bypassing ts key")
            return FeedbackMessage.OK
        }
        try {
            val parts: Array<String> = Pattern.compile("\\.").split(tsKeyData)
            if (parts.size < 4) {
                Logger.info("verifyTimestampSignature-> invalid ts key, ts key size is ${parts.size}")
                return FeedbackMessage.SERVER_FAILURE
            }
            val aesEncryptedData: String = parts[0]
            val aesIVKey: String = parts[1]
            val aesKey: String = parts[2]
            val rsaSignature: String = parts[3]
            val aesTSKeyDecrypted = HybridCipher.decrypt(aesEncryptedData, aesKey, aesIVKey)
            val decryptedBytes = aesTSKeyDecrypted.toByteArray(Charsets.UTF_8)
            val base64Command: ByteArray = Base64.encode(decryptedBytes, Base64.DEFAULT)
            val sign = String(base64Command)
            val verifyStatus =
                    HybridCipher.verifySignature(sign, rsaSignature, executionCommand.statusMessage)
            Logger.info("verifyTimestampSignature-> timestamp signature verification status $verifyStatus")
            if (!verifyStatus) {
                return FeedbackMessage.SERVER_FAILURE
            }
        } catch (e: Exception) {
            Logger.error("verifyTimestampSignature-> verify timestamp signature: exception thrown ${e.message}")
            return FeedbackMessage.SERVER_FAILURE
        }

        return FeedbackMessage.OK
    }

    // clamps the wait time to the range of 30 to 255 seconds
    fun setFeedbackWaitTime(waitTimeInSeconds: Int) {
        // The value is read only when startFeedbackWaitTimer schedules, so a timer already running
        // keeps its old delay. Example: 10 becomes 30, 300 becomes 255.
        Logger.info("ExecutionFeedback.setFeedbackWaitTime() invoked with timeout:$waitTimeInSeconds Seconds.")
        if (waitTimeInSeconds < 30) {
            feedbackTimeout = 30
        } else if (waitTimeInSeconds > 255) {
            feedbackTimeout = 255
        } else {
            feedbackTimeout = waitTimeInSeconds
        }
    }

    // to start timer
    fun startFeedbackWaitTimer() {
        Logger.info("startFeedbackWaitTimer() invoked.")
        isTimerCancelled = false
        // A timer started before is cancelled, so its thread ends.
        countdownTimer.cancel()
        // The local is captured by the task so it cancels its own timer even after a later start
        // has replaced countdownTimer.
        val timer = Timer()
        countdownTimer = timer
        // The delay is feedbackTimeout in milliseconds, for example 30 seconds gives 30000.
        countdownTimer.schedule(
            object : TimerTask() {
                override fun run() {

                    Logger.info("startFeedbackWaitTimer(): TIMER STOPPED.")
                    // The timer has fired its only task; its thread ends here.
                    timer.cancel()

                    if (!isTimerCancelled) {
                        // run() is on the timer thread, so the timeout work is posted to the main
                        // looper before SDK handlers are called.
                        Handler(Looper.getMainLooper()).post { onFeedbackTimeout() }
                    }
                }

                private fun onFeedbackTimeout() {

                    // Same cast as in execute; it throws if the callback was not an
                    // SDK.ExecutionInternalCallback.
                    val callback: SDK.ExecutionInternalCallback = executionInternalCallback as SDK.ExecutionInternalCallback

                    val sdk = callback.sdk

                    SDK.getInstance().result.bestFaceResult.portraits.clear()
                    SDK.getInstance().result.lastWarningMessage = arrayOf(FeedbackMessage.SERVER_TIMEOUT)
                    SDK.getInstance().result.bestFaceResult.status = ProcessStatus.FAILED

                    val feedbackBuilder = Feedback.newFeedback()
                    val processingLivenessChecks: Array<LivenessCheckProcess>? =
                            SDK.getInstance().liveness.processingLivenessChecks
                    // The state names the first check still in progress, or null when none is.
                    val check = if (processingLivenessChecks != null && processingLivenessChecks.size > 0) processingLivenessChecks[0].code else null
                    assert(processingLivenessChecks != null)
                    // Falls back to 0 with no checks; the same number fills both the int and float
                    // fields of the TIMEOUT state.
                    val timeoutSec = processingLivenessChecks?.firstOrNull()?.timeoutSec ?: 0
                    feedbackBuilder.livenessCheckState = LivenessCheckState(check, timeoutSec, timeoutSec.toFloat(), ProcessStatus.TIMEOUT)
                    val feedback: Feedback = feedbackBuilder.build()

                    // Feedback handlers get the TIMEOUT state before the completion handler gets
                    // the result.
                    SDK.getInstance().feedbackHandler?.onFeedback(feedback)

                    if (SDK.getInstance().completionHandler != null) {
                        // Return the best result to completion callback.
                        SDK.getInstance().completionHandler?.onCompleted(SDK.getInstance().result)
                        SDK.getInstance().completionHandler = null
                    } else {
                        Logger.info("ExecutionInternalCallback-> onExecutionFeedbackTimeout(): completionHandler is null!")
                    }

                    Logger.info("submitFaceForLivenessCheck(onExecutionFeedbackTimeout)-> face liveness result sent to client application.")

                    Logger.info(sdk.context)
                }
            },
            feedbackTimeout * 1000L
        )
    }
}
