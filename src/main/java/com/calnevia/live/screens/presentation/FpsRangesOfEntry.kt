/*
 * Returns the list of frame rate ranges held in a map entry and drops its integer key.
 */
package com.calnevia.live.screens.presentation

import android.util.Range

internal object FpsRangesOfEntry : (Map.Entry<Int, List<Range<Int>>>) -> List<Range<Int>> {
    override fun invoke(entry: Map.Entry<Int, List<Range<Int>>>): List<Range<Int>> {
        return entry.value
    }
}
