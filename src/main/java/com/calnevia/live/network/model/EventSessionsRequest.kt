/*
 * Wraps a list of JournalEntry objects under the JSON key records.
 */
package com.calnevia.live.network.model

import com.google.gson.annotations.SerializedName
import com.calnevia.live.logging.JournalEntry

data class EventSessionsRequest(
    @SerializedName("records")
    val records: List<JournalEntry>,
)
