/*
 * A license is loaded either from a packaged resource by its id or from a file at a given path.
 */
package com.calnevia.live.security

import androidx.annotation.DrawableRes
import androidx.annotation.RawRes

/**
 *  Represents a source of a license
 */
sealed class LicenseSource {

    @Suppress("unused")
    data class LicenseAssetId(
        @RawRes @DrawableRes val id: Int,
    ) : LicenseSource()

    @Suppress("unused")
    data class LicenseFilePath(
        val path: String,
    ) : LicenseSource()

}
