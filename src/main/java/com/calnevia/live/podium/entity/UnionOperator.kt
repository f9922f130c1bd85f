/*
 * Names two operators, each paired with the text key used to look it up.
 */
package com.calnevia.live.podium.entity

enum class UnionOperator(val key: String) {
    OR("or"),
    AND("and")
}
