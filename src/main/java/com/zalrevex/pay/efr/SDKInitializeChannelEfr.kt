/*
 * Exposes an "initialize" method channel whose only method, "initSDK", configures and starts the
 * face SDK. The handler reads a configuration string, an optional secret key in JSON form and a
 * language code, then builds an EFRSDKConfigurationData. It turns on SDK debug mode and calls
 * initialize with a callback. On OK the callback sets the language and replies with a formatted
 * version string; otherwise it replies with the feedback message as an error.
 */
package com.zalrevex.pay.efr

import android.app.Activity
import android.util.Base64
import android.util.Log
import com.fenvabex.mfl.face.SDK
import com.fenvabex.mfl.face.model.EFRSDKConfigurationData
import com.fenvabex.mfl.face.model.EFRSDKResponseData
import com.fenvabex.mfl.face.model.FeedbackMessage
import com.fenvabex.mfl.face.model.SecretKey
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import java.text.MessageFormat
import java.util.Locale

class SDKInitializeChannelEfr(
    private val flutterEngine: FlutterEngine,
    private val context: Activity
) {
    //Channel
    fun registerChannel(): SDKInitializeChannelEfr {
        // The channel object is not kept; only the handler set on it stays reachable.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "initialize"
        ).setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            if (call.method == "initSDK") {
                initializeSDK(call, result)
            } else {
                result.notImplemented()
            }
        }
        return this
    }

    //Method-Initialize SDK
    private fun initializeSDK(call: MethodCall, methodChannelResult: MethodChannel.Result) {
        // All three arguments are read as strings, but only configData is checked before use.
        val configData = call.argument<String>("configData")
        val secretKeyData = call.argument<String>("secretKey")
        val languageCode = call.argument<String>("language")
        if (configData != null) {
            val configurationData = EFRSDKConfigurationData()
            configurationData.configuration = EFRSDKResponseData(configData, 200)
            //initialize secretKey
            configurationData.secretKey = getSecretKey(secretKeyData)
            SDK.getInstance().enableDebug = true
            // Initialize SDK
            SDK.getInstance()
                .initialize(context, configurationData) { feedbackMessage ->
                    if (feedbackMessage === FeedbackMessage.OK) {
                        printLog("SDK initialisation success: " + feedbackMessage.value)

                        // Get SDK Version
                        val sdkVersion = SDK.getInstance().version
                        // Version fields are read with ?., so a null version prints "null" in each
                        // slot; major 2, minor 1 and patch 0 give "2.1.0".
                        val sdkVersionString = MessageFormat.format(
                            "EFR-MobileSDK version  {0}.{1}.{2} expiry: {3}",
                            sdkVersion?.major, sdkVersion?.minor, sdkVersion?.patch,
                            sdkVersion?.expiryDate
                        )
                        // This path needs the "language" argument; "en", for example, gives
                        // Locale("en").
                        val locale = Locale(languageCode!!)

                        //Set Language
                        SDK.getInstance().setLanguage(locale)
                        methodChannelResult.success(sdkVersionString)
                    } else {
                        printLog("SDK initialisation failed: " + feedbackMessage.value)
                        // The feedback message's numeric value becomes the error code and its enum
                        // name the error message.
                        methodChannelResult.error(
                            feedbackMessage.value.toString(),
                            feedbackMessage.name,
                            null
                        )
                    }
                }
        } else {
            // A missing configData is reported with code -1000 under the "Invalid API key" text.
            methodChannelResult.error("-1000", "Invalid API key", null)
        }
    }

    /**
     * Expects a JSON object with "code", "value" and "expiryDateTime" strings. "code" goes through
     * toLong, so "12" becomes 12L. "value" is Base64 without line wraps, decoded to bytes, and the
     * expiry text is passed on unchanged. A null argument yields a null key, while a missing field
     * makes getString throw JSONException.
     */
    private fun getSecretKey(secretKeyArg: String?): SecretKey? {
        if (secretKeyArg == null) return null
        val json = JSONObject(secretKeyArg)
        return SecretKey(
            json.getString("code").toLong(),
            Base64.decode(json.getString("value"), Base64.NO_WRAP),
            json.getString("expiryDateTime")
        )
    }

    //Log
    private fun printLog(message: String) {
        // Logged at error level with the same tag the liveness channel uses.
        Log.e("SDK-Flutter-Channel", message)
    }
}
