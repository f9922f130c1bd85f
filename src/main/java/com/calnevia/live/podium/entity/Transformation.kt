/*
 * Maps a string key to a float function over an array of inputs. Entries that destructure read
 * fixed positions and throw on shorter arrays. Composite entries wrap another entry's result in a
 * one-element array.
 */
package com.calnevia.live.podium.entity

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

enum class Transformation(val key: String, val apply: (input: FloatArray) -> Float) {
    DIFF("diff", { (a, b) -> a - b }),
    SUB("sub", { (a, b) -> a / b }),
    ABS("abs", { (a) -> abs(a) }),
    DEGREES("degrees", { (a) -> Math.toDegrees(a.toDouble()).toFloat() }),
    IDENT("ident", { (a) -> a }),
    ABS_DEGREES("abs_degrees", { ABS.apply(floatArrayOf(DEGREES.apply(it))) }),
    // Compares the first value with the second one, if present
    MIN("min", { min(it[0], it.getOrElse(1) { Float.MAX_VALUE }) }),
    MAX("max", { max(it[0], it.getOrElse(1) { -Float.MAX_VALUE }) }),
    MEAN("mean", { it.average().toFloat() }),
    /**
     * Yields 0 unless exactly ten values are given.
     */
    MEAN_STRONG("mean_strong", { if (it.size == 10) it.average().toFloat() else 0f }),
    /**
     * Weights later values more: [2, 4] gives (2·1 + 4·2) / (1 + 2) = 10/3.
     */
    WEIGHTED_MEAN("weighted_mean", {
        val numerator = it.mapIndexed { index, i -> i * (index + 1) }.sum()
        val denominator = (1..it.size).sum()
        numerator / denominator
    }),
    MULTI_AND_DIFF("multi_and_diff", { (a, b, c) -> (a * b) - c }),
    ABS_MULTI_AND_DIFF("abs_multi_and_diff", {
        ABS.apply(floatArrayOf(MULTI_AND_DIFF.apply(it)))
    })
}
