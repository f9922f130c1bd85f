/*
 * Callback contract for asynchronous SDK work; onStatusChanged is optional and does nothing by
 * default.
 */
package com.calnevia.live.core

import com.calnevia.live.exceptions.PureLiveException

interface StatusListener<T> {
    fun onStatusChanged(status: String) { }
    fun onSuccess(result: T)
    fun onError(error: PureLiveException)
}
