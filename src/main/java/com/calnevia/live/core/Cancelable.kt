package com.calnevia.live.core

/**
 * Handle that stops work started by the SDK.
 */
interface Cancelable {
    /**
     * The liveness presenter implements this by ending its screen with FORCE_CLOSED.
     */
    fun cancel()
}
