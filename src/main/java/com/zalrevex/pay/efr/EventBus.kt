package com.zalrevex.pay.efr

/** Hands events from the liveness screen to the one registered listener. */
object EventBus {
    interface EventListener {
        fun onEvent(obj: Any)
    }

    private var listener: EventListener? = null

    fun register(listener: EventListener) {
        this.listener = listener
    }

    fun unregister() {
        listener = null
    }

    fun post(event: Any) {
        listener?.onEvent(event)
    }
}
