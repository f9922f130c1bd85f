/*
 * Runs block on a shared cached thread pool and hands its result to onComplete through AsyncTask's
 * onPostExecute, which runs on the main thread.
 */
package com.calnevia.live.utils

import android.os.AsyncTask
import java.util.concurrent.Executors

private val executor = Executors.newCachedThreadPool()

fun <T> runAsync(block: () -> T, onComplete: (T) -> Unit) {
    object : AsyncTask<Unit, Unit, T>() {
        override fun doInBackground(vararg params: Unit): T = block()

        override fun onPostExecute(result: T) {
            onComplete(result)
        }
    }.executeOnExecutor(executor)
}
