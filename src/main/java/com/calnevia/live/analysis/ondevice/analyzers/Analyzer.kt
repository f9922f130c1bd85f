/*
 * Base class for TensorFlow Lite analyzers. At construction it loads the interpreter for the model
 * named by modelName() on a background thread and keeps the pending result in interpreterFuture.
 * Subclasses implement analyzeData and block on that future. A failed load is logged and yields
 * null. onInterpreterLoaded runs on the loading thread before the future completes, so overrides
 * can read tensor shapes first.
 */
package com.calnevia.live.analysis.ondevice.analyzers

import com.calnevia.live.core.NativeLibWrapper
import com.calnevia.live.core.PureLiveLivenessSDK
import com.calnevia.live.logging.PureLiveLogger
import org.tensorflow.lite.Interpreter
import java.util.concurrent.Executors
import java.util.concurrent.Future

abstract class Analyzer<I, O> {
    protected var interpreterFuture: Future<Interpreter?>

    /**
     * Initialize model and submit the load to eventual storage [interpreterFuture]
     */
    init {
        // The executor gets this one task and is shut down right after submitting it, which lets
        // the queued load finish but accepts nothing more.
        interpreterFuture = Executors.newSingleThreadExecutor().run { submit<Interpreter?> {
            Result.runCatching {
                NativeLibWrapper.decryptAsset("${modelName()}.enc")
            }.onFailure {
                PureLiveLogger.log(
                    PureLiveLivenessSDK.LOG_TAG,
                    "${it.message ?: ""}\n${it.stackTrace.joinToString("\n")}"
                )
            }
                .onSuccess {
                    onInterpreterLoaded(it)
                }.getOrNull()
        }.also { shutdown() } }
    }

    abstract fun modelName(): String
    abstract fun analyzeData(data: I): O
    open fun onInterpreterLoaded(interpreter: Interpreter) {
        // no-op, can be overridden to do something with the interpreter
    }
}
