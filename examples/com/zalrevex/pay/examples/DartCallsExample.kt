package com.zalrevex.pay.examples

import android.hardware.camera2.CameraCharacteristics
import android.os.Looper
import com.calnevia.live.TestDevice
import com.zalrevex.pay.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app's MainActivity on a device with a front camera and plays Dart: sends each call of
 * the -Dinput file ("channel method {json arguments}", one a line) on its channel and prints every
 * reply and every call that the app makes back to Dart. A screen that a call starts is run to its
 * end and its result handed back to MainActivity.
 */
@RunWith(RobolectricTestRunner::class)
class DartCallsExample {

    @Test
    fun run() {
        // The camera must be registered before MainActivity starts, or a screen that looks for a
        // front camera finds none.
        TestDevice.addCamera(CameraCharacteristics.LENS_FACING_FRONT)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = main.flutterEngine!!.dartExecutor.binaryMessenger
        messenger.toDart = { channel, method, arguments -> println("  app -> dart: $channel/$method $arguments") }

        File(System.getProperty("input")).readLines().filter { it.isNotBlank() }.forEach { line ->
            val (channel, method, json) = line.split(" ", limit = 3)
            // Only top-level keys become map entries; nested objects and arrays stay JSONObject
            // and JSONArray values.
            val arguments = JSONObject(json).let { o -> o.keys().asSequence().associateWith { o.get(it) } }
            println("dart -> app: $channel/$method ${arguments.mapValues { (_, v) -> v.toString().take(40) }}")
            var replied = false
            // A call that throws is printed, and the remaining lines still run.
            runCatching {
                messenger.callFromDart(channel, MethodCall(method, arguments), object : MethodChannel.Result {
                    override fun success(result: Any?) { replied = true; println("  success: ${result.toString().take(300)}") }
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                        replied = true
                        println("  error $errorCode: $errorMessage")
                    }
                    override fun notImplemented() { replied = true; println("  not implemented") }
                })
            }.onFailure { println("  the app threw: $it") }
            settle()
            // The started intent is consumed here, so each screen is run and answered once.
            shadowOf(main).nextStartedActivityForResult?.let { started ->
                println("  app started ${started.intent.component?.shortClassName}")
                // The screen is built from the started intent, so it gets the extras the app put
                // in it.
                val screen = Robolectric.buildActivity(Class.forName(started.intent.component!!.className) as Class<android.app.Activity>, started.intent).setup().get()
                settle()
                // The screen's result code and intent are handed back as if the screen had
                // finished normally.
                shadowOf(main).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
                settle()
            }
            // replied can also be set by a reply that comes only after the screen's result.
            if (!replied) println("  (no reply)")
        }
    }

    /**
     * A fixed 25 passes, about half a second, with no condition to stop early.
     */
    private fun settle() {
        repeat(25) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
