package com.calnevia.live.exceptions

/**
 * Carries no apiErrorCode and no cause.
 */
class NoNetworkException : PureLiveException("No network connection")
