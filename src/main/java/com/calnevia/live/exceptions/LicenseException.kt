package com.calnevia.live.exceptions

/**
 * A licence check failed; not a PureLiveException, so LicenseManager's result codes tell it apart.
 */
class LicenseException(message: String) : RuntimeException(message)
