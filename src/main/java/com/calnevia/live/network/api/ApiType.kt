package com.calnevia.live.network.api

/**
 * The server API a connection serves: the core API, or the events API that takes the journal.
 */
enum class ApiType {
    CORE,
    EVENTS
}
