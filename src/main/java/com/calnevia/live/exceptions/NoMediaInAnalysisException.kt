package com.calnevia.live.exceptions

import com.calnevia.live.analysis.entity.Analysis

/**
 * The message reads, for example, "The LIVENESS analysis (SERVER_BASED) has no media".
 */
class NoMediaInAnalysisException(analysis: Analysis) :
    PureLiveException("The ${analysis.type} analysis (${analysis.mode}) has no media")
