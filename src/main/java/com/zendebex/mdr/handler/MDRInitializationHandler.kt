package com.zendebex.mdr.handler

/**
 * Callback interface to receive the result of SDK initialization.
 */
public interface MDRInitializationHandler {

    /**
     * Invoked when the initialization process completes.
     * @param status `true` if initialization was successful, `false` otherwise.
     * @param message A descriptive message about the initialization result.
     */
    public fun onInitialisationCompleted(status: Boolean, message: String)
}
