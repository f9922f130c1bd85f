package com.calnevia.live.analysis.entity

/**
 * Outcome of an analysis, from best to worst, so that maxOrNull() gives the overall one.
 */
enum class Resolution {
    /**
     * The declaration order is the ranking; moving a constant changes which resolution wins.
     */
    SUCCESS,
    DECLINED,
    FAILED
}
