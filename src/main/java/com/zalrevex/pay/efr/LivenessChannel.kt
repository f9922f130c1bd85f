/*
 * Bridges a Flutter "liveness" method channel to the face SDK's liveness features. Dart calls open
 * LivenessActivity, list the SDK's available checks, replace the active checks with a single one,
 * or pass response data to the SDK's execution feedback. While the activity runs,
 * LivenessCommandEvent objects posted on EventBus are forwarded to Dart as "livenessCommand"
 * calls. processLivenessActivityResult unregisters that listener and sends the result held in
 * DataRepository back as JSON. registerChannel has to run first, because it creates the
 * methodChannel that both the listener and the result path call into.
 */
package com.zalrevex.pay.efr

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.fenvabex.mfl.face.Result
import com.fenvabex.mfl.face.SDK
import com.fenvabex.mfl.face.exception.InvalidArgumentException
import com.fenvabex.mfl.face.liveness.LivenessCheck
import com.fenvabex.mfl.face.liveness.LivenessCheckProcess
import com.fenvabex.mfl.face.model.EFRSDKResponseData
import com.fenvabex.mfl.face.model.ProcessStatus
import com.zalrevex.pay.mdr.DataRepository
import com.google.gson.Gson
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LivenessChannel(private val flutterEngine: FlutterEngine, private val context: Activity) {
    /**
     * Assigned only by a "startLiveness" call and read only on the error path of
     * processLivenessActivityResult, so that method needs startLiveness to have run first or the
     * lateinit read throws.
     */
    private lateinit var channelResult: MethodChannel.Result
    /**
     * Created in registerChannel and used for calls pushed from native code to Dart, not just for
     * replies.
     */
    private lateinit var methodChannel: MethodChannel
    /**
     * Registered in startLiveness and removed in processLivenessActivityResult; objects of any
     * other type are logged as received and otherwise ignored.
     */
    private val eventBusListener = object : EventBus.EventListener {
        override fun onEvent(obj: Any) {
            printLog("eventBusListener-> event received.")
            if (obj is LivenessCommandEvent) {
                printLog("eventBusListener-> event OK.")
                printLog("eventBusListener-> event OK  ${obj.command}")
                // The command string becomes the single argument of the Dart-side
                // "livenessCommand" call.
                methodChannel.invokeMethod("livenessCommand", obj.command)
            }
        }
    }

    /**
     * Returns this so that construction and registration can be chained in one expression.
     */
    fun registerChannel(): LivenessChannel {
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "liveness")
        methodChannel.setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            when (call.method) {
                "startLiveness" -> {
                    // Kept for the start call alone, which is answered when the screen returns.
                    channelResult = result
                    startLiveness()
                }
                "getLivenessChecks" -> getAllLivenessChecks(result)
                "execute" -> executeLivenessResult(call, result)
                "setLivenessChecks" -> setLivenessChecks(call, result)
                else -> result.notImplemented()
            }
        }
        return this
    }

    private fun startLiveness() {
        printLog("startLiveness method call")
        // Request code 6754 identifies this launch; the outcome reaches Dart later through
        // processLivenessActivityResult, not through this call.
        val intent = Intent(context, LivenessActivity::class.java)
        context.startActivityForResult(intent, 6754)
        EventBus.register(eventBusListener)
    }

    /**
     * Each available check becomes an object with its numeric code, description and message. A
     * check whose put throws is skipped while the others are still sent, and an empty SDK list
     * replies "[]".
     */
    private fun getAllLivenessChecks(methodChannelResult: MethodChannel.Result?) {
        val jsLivenessCheckListArray = JSONArray()
        for (livenessCheck in SDK.getInstance().liveness.availableLivenessChecks) {
            try {
                val jsLivenessObject = JSONObject()
                jsLivenessObject.put("code", livenessCheck.code.value)
                jsLivenessObject.put("description", livenessCheck.description)
                jsLivenessObject.put("message", livenessCheck.message)
                jsLivenessCheckListArray.put(jsLivenessObject)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        methodChannelResult!!.success(jsLivenessCheckListArray.toString())
    }

    /**
     * The "livenessCheck" argument is a numeric code in text form. A code such as "5" is parsed to
     * 5 and matched against LivenessCheck.value. A match replaces the SDK's checks with a
     * one-element array; no match replies -2002, and a missing argument replies -2001.
     */
    private fun setLivenessChecks(call: MethodCall, methodChannelResult: MethodChannel.Result?) {
        val livenessCheckCode = call.argument<String>("livenessCheck")
        if (livenessCheckCode != null) {
            val livenessAttempts =
                mutableListOf<LivenessCheckProcess>()
            val livenessCheck =
                getLivenessCheckByValue(livenessCheckCode.toInt())
            if (livenessCheck != null) {
                livenessAttempts.add(
                    LivenessCheckProcess(
                        livenessCheck, 30.toByte(), 1.toByte()
                    )
                )
                methodChannelResult!!.success("Success")
            } else {
                methodChannelResult!!.error("-2002", "Invalid liveness check", null)
                // An unknown code leaves the checks already set as they are.
                return
            }
            // An InvalidArgumentException is only logged after Dart has already had its reply.
            try {
                SDK.getInstance().liveness
                    .setLivenessChecks(livenessAttempts.toTypedArray())
            } catch (e: InvalidArgumentException) {
                e.printStackTrace()
            }
        } else {
            methodChannelResult!!.error("-2001", "Invalid liveness check code", null)
        }
    }

    /**
     * Replies "Success" once the data is handed to the SDK, or an error when "responseData" is missing.
     */
    private fun executeLivenessResult(call: MethodCall, methodChannelResult: MethodChannel.Result?) {
        // The string is wrapped with status 200 in the same way the initialize channel wraps its
        // configuration.
        val responseData = call.argument<String>("responseData")
        if (responseData != null) {
            SDK.getInstance().executionFeedback
                .execute(
                    EFRSDKResponseData(responseData, 200)
                )
            methodChannelResult!!.success("Success")
        } else {
            methodChannelResult!!.error("-2003", "Invalid liveness response data from client application", null)
        }
    }

    /**
     * Scans every enum constant in order and returns the first whose value equals the argument, or
     * null if none does.
     */
    private fun getLivenessCheckByValue(value: Int): LivenessCheck? {
        for (livenessCheck in LivenessCheck.values()) {
            if (livenessCheck.value == value) {
                return livenessCheck
            }
        }
        return null
    }

    /**
     * Unregisters first, so commands sent after the activity returns are no longer forwarded. A
     * stored result goes to Dart as a new "livenessResult" call; without one, the Result kept from
     * startLiveness gets error -2000.
     */
    fun processLivenessActivityResult() {
        EventBus.unregister()
        val livenessResult: Result? = DataRepository.getLivenessResult()
        if (livenessResult != null) {
            methodChannel.invokeMethod(
                "livenessResult",
                convertLivenessResultToJson(livenessResult)
            ) //method that should be called from the other platform
        } else {
            channelResult.error("-2000", "Unable to get liveness result.", null)
        }
    }

    /**
     * Flattens the SDK result into Gson data classes. Image, hash, thumbnail and feedback come
     * from the first portrait only when the status is PASSED. Only the first liveness check result
     * is kept, and the warning is the first one's name. For example, FAILED with no check results
     * leaves the image fields at FaceResultData's defaults and livenessActionResult null.
     */
    private fun convertLivenessResultToJson(livenessResult: Result): String {
        val faceResultData = FaceResultData(status = livenessResult.bestFaceResult.status.name)
        if (livenessResult.bestFaceResult.status == ProcessStatus.PASSED) {
            faceResultData.faceImage = livenessResult.bestFaceResult.portraits[0].image
            faceResultData.faceImageHash = livenessResult.bestFaceResult.portraits[0].imageHash
            faceResultData.thumbnail = livenessResult.bestFaceResult.portraits[0].thumbnail
            faceResultData.feedbackMessage = livenessResult.bestFaceResult.portraits[0].feedbackMessage[0].name
        }
        faceResultData.elapsesTimeSec = livenessResult.bestFaceResult.elapsedSec.toString()
        var livenessActionResultData: LivenessActionResultData? = null
        if (livenessResult.livenessResult.livenessCheckResult.size != 0) {
            livenessActionResultData = LivenessActionResultData(
                livenessResult.livenessResult.livenessCheckResult[0].code.name,
                livenessResult.livenessResult.livenessCheckResult[0].elapsedSec.toString(),
                livenessResult.livenessResult.livenessCheckResult[0].status.name
            )
        }
        val livenessResultData = LivenessResult(
            faceResultData,
            livenessActionResultData,
            livenessResult.lastWarningMessage[0].name
        )
        // Gson leaves out null fields by default, so a null livenessActionResult is absent from
        // the JSON rather than written as null.
        val gson = Gson()
        printLog(gson.toJson(livenessResultData))
        return gson.toJson(livenessResultData)
    }

    /**
     * Every message is logged at error level under the tag "SDK-Flutter-Channel".
     */
    private fun printLog(message: String) {
        Log.e("SDK-Flutter-Channel", message)
    }
}
