package com.zalrevex.pay

import android.content.Intent
import com.zalrevex.pay.efr.LivenessChannel
import com.zalrevex.pay.efr.SDKInitializeChannelEfr
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/** The app's start: registers the face SDK's Flutter channels and hands back the liveness result. */
class MainActivity : FlutterActivity() {
    private lateinit var livenessChannel: LivenessChannel

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        SDKInitializeChannelEfr(flutterEngine, this).registerChannel()
        livenessChannel = LivenessChannel(flutterEngine, this).registerChannel()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 6754) livenessChannel.processLivenessActivityResult()
    }
}
