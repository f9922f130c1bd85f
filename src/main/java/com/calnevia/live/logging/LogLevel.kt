package com.calnevia.live.logging

/**
 * Journal levels, from the most to the least verbose.
 */
enum class LogLevel {
    /**
     * shouldLog compares by declaration order, so ERROR entries pass every level and DEBUG entries
     * pass only DEBUG.
     */
    DEBUG,
    INFO,
    ERROR;

    /**
     * Whether an entry of the given level passes this level.
     */
    fun shouldLog(entryLevel: LogLevel): Boolean = entryLevel >= this

    companion object {
        /**
         * The level named by the server's A/B configuration, in any case; null when none matches.
         */
        fun fromApi(value: String): LogLevel? = values().firstOrNull { it.name.equals(value, true) }
    }
}
