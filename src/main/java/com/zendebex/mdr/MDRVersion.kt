package com.zendebex.mdr

/**
 * This class is a wrapper for a version string.
 *
 * @property major: The major version number.
 * @property minor: The minor version number.
 * @property patch: The patch number.
 * @property expiryDate: The expiry date of the version.
 * @constructor Creates a new MDRVersion object.
 */
data class MDRVersion(private val version: String, val expiryDate: String = "none") {
    var major: Short
        private set
    var minor: Short
        private set
    var patch: Short
        private set

    init {
        // "1.2.3" gives major 1, minor 2, patch 3. Fewer than three parts or a non-numeric part
        // throws; parts after the third are ignored.
        val parts = version.split(".")
        major = parts[0].toShort()
        minor = parts[1].toShort()
        patch = parts[2].toShort()
    }
}
