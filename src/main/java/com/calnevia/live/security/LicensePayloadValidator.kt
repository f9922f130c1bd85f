/*
 * Checks a parsed license payload against the running app and throws LicenseException on the first
 * rule it breaks. A payload with an online license only needs its key and product id. Any other
 * payload needs features and an expiry. It must also list the app's package, or carry a master key
 * whose signature over the package name verifies. Finally, it must not be expired.
 */
package com.calnevia.live.security

import android.content.Context
import android.os.Build
import com.calnevia.live.exceptions.LicenseException
import com.calnevia.live.logging.PureLiveLogger
import com.calnevia.live.security.model.LicensePayload
import com.calnevia.live.utils.decodeBase64
import com.calnevia.live.utils.toBase64Bytes
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Date

internal class LicensePayloadValidator {

    fun validate(payload: LicensePayload, context: Context, licensePath: String?, signature: String?) {
        payload.configs?.onlineLicense?.let {
            if (it.licenseKey == null) {
                val message = (
                        "License error. Cannot parse license" + (licensePath?.let { " at $licensePath" }
                            ?: "") +
                                ", invalid format (license_key)"
                        )
                throw LicenseException(message)
            }

            if (it.productId == null) {
                val message = (
                        "License error. Cannot parse license" + (licensePath?.let { " at $licensePath" }
                            ?: "") +
                                ", invalid format (product_id)"
                        )
                throw LicenseException(message)
            }

            // Returning here skips the features, package and expiry checks for online licenses.
            return@validate
        }

        if (payload.features == null) {
            val message = (
                    "License error. Cannot parse license" + (licensePath?.let { " at $licensePath" } ?: "") +
                            ", invalid format"
                    )
            throw LicenseException(message)
        }
        if (payload.expires == null) {
            val message = (
                    "License error. Cannot parse license" + (licensePath?.let { " at $licensePath" } ?: "") +
                            ", invalid format"
                    )
            throw LicenseException(message)
        }

        // Either route admits the package; a null appIds counts as not listed, so only a valid
        // master signature can pass it.
        if (
            !verifyMasterLicence(context, payload.configs?.masterLicenceKey, signature) &&
            payload.appIds?.contains(context.packageName) != true) {
            val message = (
                    "License error. Bundle ${context.packageName} is not in the list allowed by license ("
                            + payload.appIds?.joinToString() + ")"
                    )
            throw LicenseException(message)
        }

        // Instant needs API 26; both branches give epoch milliseconds.
        val nowEpochMilli =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Instant.now().toEpochMilli() else System.currentTimeMillis()
        // expires is in seconds, so it is scaled to milliseconds; with expires 1000 and now
        // 1,500,000 ms the difference is 500,000, which is past expiry.
        val difference = nowEpochMilli - payload.expires * 1000
        if (difference > 0f) {
            throw LicenseException("License error. Current date ${Date()} is later than license expiration date ${Date(payload.expires.toLong() * 1000)}")
        }
    }

    private fun verifyMasterLicence(context: Context, masterKey: String?, signature: String?): Boolean {
        if (masterKey == null || signature == null) return false

        // Any exception while parsing the key or verifying is logged and becomes false instead of
        // propagating.
        return runCatching {
            val sha256withRSA = Signature.getInstance("SHA256withRSA")

            // Trailing newlines are trimmed so the footer matches; removeSurrounding leaves the
            // text unchanged unless both header and footer are present.
            val publicKeyPEM = masterKey.decodeBase64().trimEnd('\n')
                .removeSurrounding("-----BEGIN PUBLIC KEY-----\n", "\n-----END PUBLIC KEY-----")
            val pubKenSpec = X509EncodedKeySpec(publicKeyPEM.toBase64Bytes())

            val generatePublic = KeyFactory.getInstance("RSA").generatePublic(pubKenSpec)

            sha256withRSA.initVerify(generatePublic)
            // The signed message is the package name, so a signature admits just that one package.
            sha256withRSA.update(context.packageName.toByteArray())

            sha256withRSA.verify(signature.toBase64Bytes())
        }.onFailure {
            PureLiveLogger.logError(it.message)
        }.getOrDefault(false)
    }
}
