package com.calnevia.live.screens.presentation

import android.util.Range

// Accepts frame rate ranges capped at 30 fps whose lower bound is at most 20 fps.
internal object FpsRangeFilter : (Range<Int>) -> Boolean {
    /**
     * A fixed 30 to 30 range fails, because its lower bound is over 20.
     */
    override fun invoke(range: Range<Int>): Boolean {
        // Both bounds are checked inclusively, so a range of exactly 20 to 30 passes.
        return range.upper <= LivenessPresenter.FRAME_RATE && range.lower <= 20
    }
}
