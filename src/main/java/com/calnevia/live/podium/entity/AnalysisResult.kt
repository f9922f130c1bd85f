/*
 * Sealed hierarchy of the outcomes an analysis step can report, visible only inside its module, so
 * a when over it can cover every case.
 */
package com.calnevia.live.podium.entity

import android.graphics.Bitmap
import com.calnevia.live.customization.Icon

internal sealed class AnalysisResult {
    data class Failure(val throwable: Throwable) : AnalysisResult()
    data class Hint(val messageResId: Int, val hintRes: Icon? = null) : AnalysisResult()
    data class Restart(val rule: Rule? = null) : AnalysisResult()
    /**
     * Carries the captured image itself, unlike Success, which carries nothing.
     */
    data class OneShotSuccess(val bitmap: Bitmap) : AnalysisResult()
    object NoFace : AnalysisResult()
    object StartCapture : AnalysisResult()
    object Success : AnalysisResult()
    object GestureSuccess : AnalysisResult()
    object Flare : AnalysisResult()
    object PreparingTimeOut : AnalysisResult()
    object ActionTimeOut : AnalysisResult()
    object NoAction : AnalysisResult()
}
