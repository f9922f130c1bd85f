package com.calnevia.live.exceptions

/**
 * Error reported by the SDK; apiErrorCode holds the server's or the licence check's error code.
 */
open class PureLiveException private constructor(
    message: String?,
    cause: Throwable?,
    val apiErrorCode: Int?
) : Exception(message, cause) {
    /**
     * Only the two constructors that take apiErrorCode set it; all others leave it null.
     */
    constructor() : this(null, null, null)
    constructor(message: String?) : this(message, null, null)
    constructor(message: String?, cause: Throwable) : this(message, cause, null)
    constructor(apiErrorCode: Int, message: String) : this(message, null, apiErrorCode)
    /**
     * The message is the cause's own and may be null.
     */
    constructor(apiErrorCode: Int, cause: Throwable) : this(cause.message, cause, apiErrorCode)
    constructor(cause: Throwable) : this(cause.message, cause, null)
}
