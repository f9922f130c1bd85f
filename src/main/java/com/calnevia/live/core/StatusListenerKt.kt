/*
 * Builds a StatusListener from lambdas instead of an anonymous object; JvmName sets the Java class
 * that holds this function, and status updates are ignored unless a lambda is passed.
 */
@file:JvmName("StatusListenerKt")

package com.calnevia.live.core

import com.calnevia.live.exceptions.PureLiveException

inline fun <T> statusListener(
    crossinline onSuccess: (T) -> Unit,
    crossinline onFailure: (PureLiveException) -> Unit,
    crossinline onStatusChanged: (String) -> Unit = { },
) = object : StatusListener<T> {
    override fun onSuccess(result: T) = onSuccess.invoke(result)
    override fun onError(error: PureLiveException) = onFailure.invoke(error)
    override fun onStatusChanged(status: String) = onStatusChanged.invoke(status)
}
