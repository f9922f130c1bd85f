/*
 * Runs a block, reports any Exception to the handler and returns null; Errors still propagate.
 */
@file:JvmName("ErrorHandlerKt")

package com.calnevia.live.core

internal inline fun <T> ErrorHandler.runWithErrorHandler(block: () -> T): T? {
    return try {
        block()
    } catch (e: Exception) {
        onError(e)
        null
    }
}
