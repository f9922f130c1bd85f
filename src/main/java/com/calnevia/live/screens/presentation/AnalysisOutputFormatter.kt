/*
 * Turns one analysis output entry into a "key: value" line of text, using the output's own
 * getString rendering.
 */
package com.calnevia.live.screens.presentation

import com.calnevia.live.podium.entity.AnalysisOutput

internal object AnalysisOutputFormatter : (Map.Entry<String, AnalysisOutput>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, AnalysisOutput>): CharSequence {
        return "${entry.key}: ${entry.value.getString()}"
    }
}
