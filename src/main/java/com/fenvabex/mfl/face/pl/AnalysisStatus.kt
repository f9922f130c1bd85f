package com.fenvabex.mfl.face.pl

/**
 * An analysis has only these two outcomes, with no pending state.
 */
enum class AnalysisStatus {
    SUCCESS,
    FAILED
}
