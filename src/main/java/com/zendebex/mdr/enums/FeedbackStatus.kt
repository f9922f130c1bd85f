/*
 * COMPLETE is 0, while timeout, error and cancel outcomes are negative.
 */
package com.zendebex.mdr.enums

public enum class FeedbackStatus(public val value: Int) {
    TIMEOUT(-3),
    ERROR(-2),
    CANCEL(-1),
    COMPLETE(0)
}
