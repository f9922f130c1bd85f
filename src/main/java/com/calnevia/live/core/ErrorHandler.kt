/*
 * Callback that receives exceptions caught by runWithErrorHandler.
 */
package com.calnevia.live.core

interface ErrorHandler {
    fun onError(throwable: Throwable)
}
