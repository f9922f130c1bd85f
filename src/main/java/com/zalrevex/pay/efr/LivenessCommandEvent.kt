/*
 * Carries one command string from EventBus to the liveness channel.
 */
package com.zalrevex.pay.efr

data class LivenessCommandEvent(val command:String)
