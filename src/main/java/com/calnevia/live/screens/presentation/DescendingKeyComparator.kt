package com.calnevia.live.screens.presentation

import kotlin.comparisons.compareValues

// Orders map entries by their key, largest first.
internal class DescendingKeyComparator<T> : Comparator<Map.Entry<Int, T>> {
    /**
     * Arguments are swapped in compareValues, which reverses the natural ascending order.
     */
    override fun compare(a: Map.Entry<Int, T>, b: Map.Entry<Int, T>) = compareValues(b.key, a.key)
}
