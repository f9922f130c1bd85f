/*
 * Collects the new inspector's output into handleAnalysisResult, setting the view's frame height
 * before the first item arrives.
 */
package com.calnevia.live.screens.presentation

import com.calnevia.live.podium.PodiumRulesInspector
import kotlinx.coroutines.flow.onStart

internal suspend fun LivenessPresenter.collectAnalysisFlow(newInspector: PodiumRulesInspector) {
    newInspector.output
        .onStart {
            // Reads livenessInspector rather than newInspector, and falls back to 0.6 when it is
            // null.
            livenessView.updateFrameRelativeHeight(
                relativeHeight = livenessInspector?.frameRelativeWidth ?: 0.6f
            )
        }
        .collect { handleAnalysisResult(it) }
}
