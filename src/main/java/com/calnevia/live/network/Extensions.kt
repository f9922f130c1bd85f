package com.calnevia.live.network

import com.calnevia.live.core.Cancelable
import kotlinx.coroutines.Job

/**
 * Wraps this Job in a Cancelable that cancels the job.
 */
internal fun Job.toPureLiveCancelable(): Cancelable {
    return object : Cancelable {
        override fun cancel() {
            // The qualified receiver is needed because a bare cancel() would resolve to this
            // Cancelable's own method and call itself.
            this@toPureLiveCancelable.cancel()
        }
    }
}
