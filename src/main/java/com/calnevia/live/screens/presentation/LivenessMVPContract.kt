/*
 * Defines the contract between the liveness presenter and its view. The view gives the presenter a
 * preview surface, the actions and a lifecycle scope. The presenter drives the view back through
 * hints, face bounds, scan state and a final shutDown with a result code.
 */
package com.calnevia.live.screens.presentation

import android.content.Context
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.util.Size
import androidx.lifecycle.LifecycleCoroutineScope
import com.calnevia.live.core.model.PureLiveAbstractMedia
import com.calnevia.live.core.model.PureLiveAction
import com.calnevia.live.customization.Icon

interface LivenessMVPContract {

    interface Presenter {
        var shutDowned: Boolean
        var previewSize: Size?
        fun openCamera(previewSurfaceTexture: SurfaceTexture)
        fun startLiveness(context: Context, actions: List<PureLiveAction>?, lifecycleCoroutineScope: LifecycleCoroutineScope)
        fun onDestroy()
        fun stopLiveness()
        fun restartCurrentAction()
        fun switchDebugVisualization(allow: Boolean)
    }

    interface View {
        fun showActionTimeoutDialog()
        fun updateHint(messageResId: Int, icon: Icon? = null)
        /**
         * The bounding box is paired with the size of the analyzed image whose coordinates it
         * uses.
         */
        fun updateBounds(analyzedSize: Size, boundingBox: RectF)
        /**
         * result and errorMessage default to null, so a caller may pass only the result code.
         */
        fun shutDown(resultCode: Int, result: List<PureLiveAbstractMedia>? = null, errorMessage: String? = null)
        fun startScan()
        fun lowLightDetected(level: Float)
        fun setOvalRatio(ratio: Float)
        fun setFaceFitted(value: Boolean)
        fun stopScan()
        fun updateFrameRelativeHeight(relativeHeight: Float)
        fun updateLogText(log: String)
    }
}
