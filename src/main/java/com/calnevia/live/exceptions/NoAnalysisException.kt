package com.calnevia.live.exceptions

/**
 * Carries no apiErrorCode and no cause.
 */
class NoAnalysisException : PureLiveException("The analysis request has neither media nor analyses")
