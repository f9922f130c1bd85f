package com.calnevia.live.exceptions

/**
 * Carries no apiErrorCode and no cause.
 */
class TokenException : PureLiveException("Not logged in: media can't be uploaded without an API connection")
