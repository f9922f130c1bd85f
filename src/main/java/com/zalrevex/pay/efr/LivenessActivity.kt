package com.zalrevex.pay.efr

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.fenvabex.mfl.face.MFLView
import com.fenvabex.mfl.face.Result
import com.fenvabex.mfl.face.SDK
import com.fenvabex.mfl.face.command.ExecutionFeedback
import com.fenvabex.mfl.face.model.Feedback
import com.zalrevex.pay.mdr.DataRepository

/**
 * Shows the face SDK's capture, hands its command for the server to Dart through EventBus, and
 * keeps the result for MainActivity, which sends it to Dart once this screen has finished.
 */
class LivenessActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mflView = MFLView(this).apply { id = View.generateViewId() }
        setContentView(mflView)
        DataRepository.setLivenessResult(null)
        val sdk = SDK.getInstance()
        sdk.setMflView(mflView)
        sdk.executionFeedback.setHandler(object : ExecutionFeedback.ExecutionFeedbackHandler {
            override fun onExecutionFeedback(feedback: String) {
                EventBus.post(LivenessCommandEvent(feedback))
            }
        })
        try {
            sdk.startProcess(object : SDK.CompletionHandler {
                override fun onCompleted(result: Result) {
                    DataRepository.setLivenessResult(result)
                    finish()
                }
            }, object : SDK.FeedbackHandler {
                override fun onFeedback(feedback: Feedback) {
                    Log.d("LivenessActivity", "feedback: ${feedback.livenessCheckState?.status}")
                }
            })
        } catch (e: IllegalStateException) {
            Log.e("LivenessActivity", "liveness not started: ${e.message}")
            finish()
        }
    }
}
