/*
 * Maps each comparison symbol to a predicate on two floats, so a key read from JSON selects which
 * comparison runs.
 */
package com.calnevia.live.podium.entity

enum class Operator(val key: String, val validate: (Float, Float) -> Boolean) {
    LT("<", { left, right -> left < right }),
    LE("<=", { left, right -> left <= right }),
    GT(">", { left, right -> left > right }),
    GE(">=", { left, right -> left >= right }),
    EQ("==", { left, right -> left == right }),
    NE("!=", { left, right -> left != right })
}
