package com.calnevia.live.customization

data class PureLiveUploadMediaSettings(
    /**
     * Default value = 2; must be from 1 to 5
     */
    val attemptsCount: Int,

    /**
     * Default value = 0L; must not be negative
     */
    val attemptsTimeout: Long
) {
    init {
        // Rejects a count of 0 or 6, or any negative timeout, with no message.
        if (attemptsTimeout < 0 || attemptsCount > 5 || attemptsCount < 1)
            throw IllegalArgumentException()
    }
}
