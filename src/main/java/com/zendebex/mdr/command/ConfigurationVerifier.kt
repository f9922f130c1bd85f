/*
 * Verifies a signed configuration string, then reads the licence expiry from the configuration it
 * accepted. verifyConfiguration splits the input into an encrypted payload, a signature and a
 * Base64 PEM public key. It decrypts the payload, checks the signature over its re-encoded form,
 * parses it as JSON and accepts it only when this app's package name is listed. The parsed JSON is
 * kept in verifiedConfig, so verifyLicense must run after a successful verifyConfiguration, and it
 * returns null before that.
 */
package com.zendebex.mdr.command

import android.content.Context
import android.util.Base64
import com.zendebex.mdr.encryption.PayloadCipher
import com.zendebex.mdr.utils.Logger
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale
import java.util.regex.Pattern

class ConfigurationVerifier {
    /**
     * Set only after the signature check passes; verifyLicense reads its "license" object.
     */
    private var verifiedConfig: JSONObject? = null
    /**
     * Holds the key from the last call with the PEM header, footer and line separators removed, so
     * only the Base64 body is left.
     */
    private var publicKey: String = ""

    /** Check whether the bundle IDs of the configuration contain this app's package name. */
    private fun hasValidBundleId(context: Context, json: JSONObject?): Boolean {

        if (json == null) return false

        // The first exact match with packageName returns true; an empty array gives false.
        val cfgBundleIdArray = json.getJSONArray("bundleIds")
        for (i in 0 until cfgBundleIdArray.length()) {
            val id = cfgBundleIdArray.getString(i)
            if (id == context.packageName) return true
        }
        return false
    }

    /** Verify the signature of the configuration, parse it and verify the bundle id. */
    fun verifyConfiguration(context: Context, config: String): String {

        Logger.instance.debug("ExecutionCommand.verifyConfiguration() invoked.")
        // For "a.b.c" the payload is "a", the signature "b" and the key "c"; segments after the
        // third are ignored.
        val config1Arr = Pattern.compile("\\.").split(config)

        if (config1Arr.size < 3) {
            Logger.instance.debug("verifyConfiguration-> invalid configuration, config size is ${config1Arr.size}")
            return "INVALID_CONFIGURATION"
        }

        val encData = config1Arr[0]
        val sign = config1Arr[1]
        val publicKeyEncodedInBytes = Base64.decode(config1Arr[2], Base64.DEFAULT)

        publicKey = String(publicKeyEncodedInBytes)
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace(System.lineSeparator(), "")
            .replace("-----END PUBLIC KEY-----", "")

        // The signature is checked against the unwrapped Base64 encoding of the decrypted text,
        // not against encData.
        val dec = PayloadCipher.decryptPayload(encData)
        val enc = Base64.encode(dec.toByteArray(), Base64.NO_WRAP)
        var status = false
        try {
            status = PayloadCipher.verifyPayload(String(enc), sign, publicKey)
            Logger.instance.debug("verifyConfiguration-> signature verification status $status")
        } catch (e: Exception) {
            Logger.instance.error("verifyConfiguration-> exception thrown ${e.message}")
            return "INVALID_CONFIGURATION"
        }

        if (!status)
            return "INVALID_CONFIGURATION"

        // Strips literal backslash-n and backslash-r, then every other backslash, and unquotes
        // nested objects so that a "{...}" string becomes a JSON object.
        val verifyObj = dec.replace("\\n", "")
            .replace("\\r", "")
            .replace("\\","")
            .replace("\"{", "{")
            .replace("}\"", "}")
        verifiedConfig = JSONObject(verifyObj)
        val livenessConfiguration = verifiedConfig!!.getJSONObject("configuration")

        return if (hasValidBundleId(context, livenessConfiguration)) {
            Logger.instance.debug("verifyConfiguration-> valid bundle id IS available.")
            "OK"
        } else {
            Logger.instance.debug("getConfiguration-> valid bundle id NOT available.")
            "INVALID_CONFIGURATION"
        }
    }

    /** Verify the license expiry date. */
    fun verifyLicense(): Calendar? {

        Logger.instance.debug("ExecutionCommand.verifyLicense() invoked.")
        val license = verifiedConfig?.getJSONObject("license")
        if (license == null) {
            Logger.instance.debug("ExecutionCommand.verifyLicense() -> livenessConfiguration or license is NULL.")
            Logger.instance.debug("verifyLicense-> null license object from configuration object.")
            return null
        }

        val payload = license.getString("payload_b64")
        val licenseDec = Base64.decode(payload, Base64.DEFAULT).toString(Charsets.UTF_8)

        val licenseDecObj = JSONObject(licenseDec)

        // "expires" is in seconds and is scaled to milliseconds, so 60 becomes 60000.
        val expiryTime = licenseDecObj.getLong("expires") * 1000

        val expiryDate = Calendar.getInstance(Locale.ENGLISH).also {
            it.timeInMillis = expiryTime
        }
        Logger.instance.debug("ExecutionCommand.verifyLicense() expiry: ${expiryDate.time}" +
                ",current date: ${Calendar.getInstance().time}")

        // An expiry at or before the current time returns null, the same result as a missing
        // license.
        return if (Calendar.getInstance().before(expiryDate)) {
            expiryDate
        } else {
            null
        }
    }

}
