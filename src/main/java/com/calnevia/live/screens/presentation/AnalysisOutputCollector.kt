/*
 * Forwards each map of named analysis outputs emitted by a flow straight to the presenter, with no
 * filtering or buffering.
 */
package com.calnevia.live.screens.presentation

import com.calnevia.live.podium.entity.AnalysisOutput
import kotlinx.coroutines.flow.FlowCollector

internal class AnalysisOutputCollector(
    private val presenter: LivenessPresenter
) : FlowCollector<Map<String, AnalysisOutput>> {
    override suspend fun emit(value: Map<String, AnalysisOutput>) {
        presenter.updateAnalysisOutput(value)
    }
}
