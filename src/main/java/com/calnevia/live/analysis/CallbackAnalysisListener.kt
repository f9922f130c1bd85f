/*
 * Adapts three function values to the AnalysisRequest.AnalysisListener interface, forwarding each
 * callback unchanged to its matching lambda, so callers can pass plain lambdas.
 */
package com.calnevia.live.analysis

import com.calnevia.live.analysis.entity.RequestResult
import com.calnevia.live.exceptions.PureLiveException

class CallbackAnalysisListener(
    val errorListener: (Exception) -> Unit,
    val resultListener: (RequestResult) -> Unit,
    val onStatusUpdateListener: ((AnalysisRequest.AnalysisStatus) -> Unit)?
) : AnalysisRequest.AnalysisListener {
    override fun onError(error: PureLiveException) {
        errorListener(error)
    }

    override fun onSuccess(result: RequestResult) {
        resultListener(result)
    }

    override fun onStatusChange(status: AnalysisRequest.AnalysisStatus) {
        // Status updates are optional; when no status lambda is given they are dropped silently.
        onStatusUpdateListener?.invoke(status)
    }
}
