package com.zalrevex.pay

import android.hardware.camera2.CameraCharacteristics
import android.os.Looper
import com.calnevia.live.TestDevice
import com.fenvabex.mfl.face.Result
import com.fenvabex.mfl.face.SDK
import com.fenvabex.mfl.face.bestface.Portrait
import com.fenvabex.mfl.face.liveness.LivenessCheck
import com.fenvabex.mfl.face.model.FeedbackMessage
import com.fenvabex.mfl.face.model.LivenessCheckState
import com.fenvabex.mfl.face.model.ProcessStatus
import com.zalrevex.pay.efr.LivenessActivity
import com.zalrevex.pay.mdr.DataRepository
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Dart's calls on the app's channels, through MainActivity and the Flutter stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var main: MainActivity
    private val toDart = mutableListOf<Triple<String, String, Any?>>()

    @Before
    fun setUp() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Records everything the native side sends to Dart, on any channel, as channel, method and
        // arguments.
        main.flutterEngine!!.dartExecutor.binaryMessenger.toDart = { channel, method, arguments -> toDart += Triple(channel, method, arguments) }
    }

    /** Sends a call as Dart would and gives the reply: the value, "error <code> <message>" or "not implemented". */
    private fun call(channel: String, method: String, vararg arguments: Pair<String, Any?>): String? {
        var reply: String? = null
        main.flutterEngine!!.dartExecutor.binaryMessenger.callFromDart(channel, MethodCall(method, mapOf(*arguments)), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result.toString() }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode $errorMessage" }
            override fun notImplemented() { reply = "not implemented" }
        })
        // Replies may be posted to the main looper from other threads. About 100 ms of sleeping
        // and idling lets them land, and reply stays null if none comes in that time.
        repeat(10) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        return reply
    }

    @Test
    fun initSdkRefusesMissingAndUncheckedConfigurations() {
        // With no configData the call is refused before the SDK is asked.
        assertEquals("error -1000 Invalid API key", call("initialize", "initSDK"))
        TestDevice.addCamera(CameraCharacteristics.LENS_FACING_FRONT)
        // The front camera is added so the call reaches the configuration check.
        assertEquals("error -104 INVALID_CONFIGURATION", call("initialize", "initSDK", "configData" to "a.b.c", "language" to "en"))
        assertEquals("not implemented", call("initialize", "other"))
        assertEquals("not implemented", call("liveness", "other"))
    }

    @Test
    fun getAndSetLivenessChecks() {
        // The checks come back as a JSON array. The second one has code 401.
        val checks = JSONArray(call("liveness", "getLivenessChecks"))
        assertEquals(7, checks.length())
        assertEquals(401, checks.getJSONObject(1).getInt("code"))

        // Codes arrive as strings: "302" selects RAISE_HEAD_UP. A code that is no check gets
        // -2002, and a missing code gets -2001.
        assertEquals("Success", call("liveness", "setLivenessChecks", "livenessCheck" to "302"))
        SDK.getInstance().liveness.prepareLivenessCheckInternally()
        assertEquals(LivenessCheck.RAISE_HEAD_UP, SDK.getInstance().liveness.processingLivenessChecks.single().code)
        assertEquals("error -2002 Invalid liveness check", call("liveness", "setLivenessChecks", "livenessCheck" to "7"))
        assertEquals("error -2001 Invalid liveness check code", call("liveness", "setLivenessChecks"))
    }

    @Test
    fun startLivenessRunsTheScreenForwardsCommandsAndAnswersItsResult() {
        // startLiveness answers only when the screen returns, so nothing has replied yet.
        assertNull(call("liveness", "startLiveness"))
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(6754, started.requestCode)
        assertEquals(LivenessActivity::class.java.name, started.intent.component!!.className)
        // The SDK is not initialized here (no configuration passes its check), so the screen ends
        // at once with no result; the command handler it set still reaches Dart.
        val screen = Robolectric.buildActivity(LivenessActivity::class.java, started.intent).setup().get()
        assertEquals(true, screen.isFinishing)
        // The screen's command handler forwards each SDK command to Dart unchanged, as
        // livenessCommand.
        SDK.getInstance().executionFeedback.executionFeedbackHandler!!.onExecutionFeedback("encrypted-command")
        assertEquals(Triple("liveness", "livenessCommand", "encrypted-command"), toDart.single())

        var reply: String? = null
        main.flutterEngine!!.dartExecutor.binaryMessenger.callFromDart("liveness", MethodCall("startLiveness", null), object : MethodChannel.Result {
            override fun success(result: Any?) = Unit
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "$errorCode $errorMessage" }
            override fun notImplemented() = Unit
        })
        // Another call while the screen runs is answered on its own; the start call gets the error.
        call("liveness", "getLivenessChecks")
        // Result code 0 with no data and no stored result fails the pending start call with -2000.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, 0, null)
        assertEquals("-2000 Unable to get liveness result.", reply)
    }

    @Test
    fun executeHandsTheReplyToTheSdk() {
        assertEquals("error -2003 Invalid liveness response data from client application", call("liveness", "execute"))
        // Any responseData is answered "Success". The SDK's own verdict comes through the SDK
        // result, here SERVER_FAILURE.
        assertEquals("Success", call("liveness", "execute", "responseData" to "only.three.parts"))
        assertEquals(FeedbackMessage.SERVER_FAILURE, SDK.getInstance().result.lastWarningMessage.single())
        assertEquals(ProcessStatus.FAILED, SDK.getInstance().result.bestFaceResult.status)
    }

    @Test
    fun livenessResultGoesToDartAsJson() {
        call("liveness", "startLiveness")
        // Behind the checks: the results that a finished capture leaves in DataRepository.
        val passed = Result().apply {
            bestFaceResult.status = ProcessStatus.PASSED
            bestFaceResult.elapsedSec = 4.5f
            bestFaceResult.portraits.add(Portrait().apply {
                image = "encrypted"; imageHash = "hash"; thumbnail = "thumb"; feedbackMessage = arrayOf(FeedbackMessage.OK)
            })
            livenessResult.livenessCheckResult.add(LivenessCheckState(LivenessCheck.SMILE, 30, 4.5f, ProcessStatus.PASSED))
            lastWarningMessage = arrayOf(FeedbackMessage.OK)
        }
        DataRepository.setLivenessResult(passed)
        // The result is read from DataRepository when the screen returns, whatever its result
        // code.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, 0, null)
        val json = JSONObject(toDart.single { it.second == "livenessResult" }.third as String)
        assertEquals("PASSED", json.getJSONObject("faceResult").getString("status"))
        assertEquals("encrypted", json.getJSONObject("faceResult").getString("faceImage"))
        assertEquals("SMILE", json.getJSONObject("livenessActionResult").getString("livenessCheck"))
        assertEquals("OK", json.getString("lastWarningMessage"))

        toDart.clear()
        call("liveness", "startLiveness")
        DataRepository.setLivenessResult(Result().apply {
            bestFaceResult.status = ProcessStatus.FAILED
            lastWarningMessage = arrayOf(FeedbackMessage.ACTION_NOT_DETECTED)
        })
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, 0, null)
        // A result with no portrait has no faceImage, and one with no check results has no
        // livenessActionResult.
        val failed = JSONObject(toDart.single().third as String)
        assertEquals("FAILED", failed.getJSONObject("faceResult").getString("status"))
        assertEquals(false, failed.getJSONObject("faceResult").has("faceImage"))
        assertEquals(false, failed.has("livenessActionResult"))
        assertEquals("ACTION_NOT_DETECTED", failed.getString("lastWarningMessage"))
    }
}
