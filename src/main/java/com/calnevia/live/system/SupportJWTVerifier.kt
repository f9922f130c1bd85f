/*
 * Checks a JWT against an RSA public key. The token is parsed with the Android JWT library and
 * wrapped in an anonymous DecodedJWT so that the java-jwt verifier API can use it. The verifier is
 * built with a custom Algorithm whose verify recomputes the SHA256withRSA signature over the raw
 * header and payload segments. verify returns normally on success and throws when the signature or
 * the verifier's other checks fail.
 */
package com.calnevia.live.system

import android.util.Base64
import com.auth0.android.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.auth0.jwt.interfaces.Claim
import com.auth0.jwt.interfaces.DecodedJWT
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.util.Date

class SupportJWTVerifier {

    /**
     * parts keeps the raw base64url segments, because the signature must be checked over the exact
     * encoded text rather than over re-serialized JSON.
     */
    fun verify(token: String, publicKey: RSAPublicKey) {
        val parts = token.split(".")
        val jwt = JWT(token)

        val jwtDecoded = object : DecodedJWT {

            override fun getIssuer(): String? = jwt.issuer

            override fun getSubject(): String? = jwt.subject

            override fun getAudience(): MutableList<String>? = jwt.audience

            override fun getExpiresAt(): Date? = jwt.expiresAt

            override fun getNotBefore(): Date? = jwt.notBefore

            override fun getIssuedAt(): Date? = jwt.issuedAt

            override fun getId(): String? = jwt.id

            // Each claim is wrapped to satisfy java-jwt's Claim interface, passing the conversions
            // on to the Android library's claim.
            override fun getClaim(name: String): Claim =
                jwt.getClaim(name).let {
                    object : Claim {
                        override fun isNull() = it == null

                        override fun asBoolean() = it.asBoolean()

                        override fun asInt() = it.asInt()

                        override fun asLong() = it.asLong()

                        override fun asDouble() = it.asDouble()

                        override fun asString() = it.asString()

                        override fun asDate() = it.asDate()

                        override fun <T : Any?> asArray(tClazz: Class<T>?): Array<T> =
                            it.asArray(tClazz)

                        override fun <T : Any?> asList(tClazz: Class<T>?) = it.asList(tClazz)

                        override fun asMap() = mutableMapOf<String, Any>()

                        @Suppress("UNCHECKED_CAST")
                        override fun <T : Any?> `as`(tClazz: Class<T>): T? = it.asObject(tClazz) as? T
                    }
                }

            // Builds a fresh map on every call and passes each claim name through getClaim, so
            // every value is wrapped.
            override fun getClaims(): MutableMap<String, Claim> {
                val mutableMap = mutableMapOf<String, Claim>()
                jwt.claims.keys.forEach {
                    mutableMap[it] = getClaim(it)
                }
                return mutableMap
            }

            override fun getAlgorithm(): String? = jwt.header["alg"] as String?

            override fun getType(): String? = jwt.header["typ"] as String?

            override fun getContentType(): String? = null

            override fun getKeyId(): String? = jwt.getClaim("key").asString()

            override fun getHeaderClaim(name: String?): Claim? = null

            override fun getToken(): String = token

            // These return encoded segments, not decoded JSON, which is what the signature check
            // below reads.
            override fun getHeader(): String = parts[0]

            override fun getPayload(): String = parts[1]

            override fun getSignature(): String = parts[2]
        }

        // ignoreIssuedAt turns off the builder's issued-at check, while the built verifier's other
        // claim checks still apply.
        val verifier =
            com.auth0.jwt.JWT.require(
                object : Algorithm("RS256", "SHA256withRSA") {
                    // Checks the RSA signature over "header.payload" with the given public key
                    override fun verify(jwt: DecodedJWT) {
                        val signatureData = Signature.getInstance("SHA256withRSA").run {
                            initVerify(publicKey)
                            // The signed input is the encoded header, a single '.' byte, then the
                            // encoded payload, as JWS defines the signing input.
                            update(jwtDecoded.header.toByteArray())
                            update('.'.code.toByte())
                            update(jwtDecoded.payload.toByteArray())
                            this
                        }

                        // The signature segment is base64url text, hence the URL_SAFE flag; a
                        // mismatch throws IllegalStateException.
                        if (!signatureData.verify(Base64.decode(jwtDecoded.signature, Base64.URL_SAFE))) {
                            throw IllegalStateException("Verification failed")
                        }
                    }

                    // Nothing is signed here, so this only returns an empty array.
                    @Deprecated("Deprecated in Java", ReplaceWith("byteArrayOf()"))
                    override fun sign(contentBytes: ByteArray?) = byteArrayOf()
                }
            ).ignoreIssuedAt().build()

        // Passing the wrapper lets java-jwt's checks run on the token as parsed by the Android
        // library.
        verifier.verify(jwtDecoded)
    }
}
