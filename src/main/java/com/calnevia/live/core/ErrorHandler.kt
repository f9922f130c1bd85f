package com.calnevia.live.core

/**
 * Receives exceptions caught by runWithErrorHandler.
 */
internal interface ErrorHandler {
    fun onError(throwable: Throwable)
}
