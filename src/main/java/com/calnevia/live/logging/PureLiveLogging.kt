package com.calnevia.live.logging

/**
 * Where the SDK's log goes: logcat, the log file that the log screen shows, and an observer that
 * gets each journal entry as text.
 */
data class PureLiveLogging(
    val allowDefaultLogging: Boolean = true,
    val allowFileLogging: Boolean = false,
    val journalObserver: JournalObserver? = null
) {
    /**
     * A fun interface, so a Kotlin lambda can serve as the observer.
     */
    fun interface JournalObserver {
        fun update(entry: String)
    }
}
