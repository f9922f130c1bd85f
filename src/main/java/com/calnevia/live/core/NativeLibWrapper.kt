/*
 * Bridges Kotlin to the native library for image plane copying, asset and log encryption and
 * license checks, and verifies activation tokens as RS256 JWTs. Native methods work only after
 * init loads the library, which CoreInternal.init does. decryptAsset also needs CoreInternal to
 * hold a context. Public wrappers forward to private externals, adding the asset manager or
 * turning license fields into bytes.
 */
package com.calnevia.live.core

import android.content.res.AssetManager
import android.os.Build
import android.util.Base64
import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.calnevia.live.security.model.License
import com.calnevia.live.system.SupportJWTVerifier
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import org.tensorflow.lite.Interpreter

internal object NativeLibWrapper {
    external fun copyPlane(
        from: ByteArray,
        fromOffset: Int,
        fromRowStride: Int,
        fromPixelStride: Int,
        to: ByteBuffer,
        toRowStride: Int,
        toPixelStride: Int,
        width: Int,
        height: Int,
    ): Boolean

    external fun extractPlaneCropped(
        from: ByteBuffer,
        fromRowStride: Int,
        fromPixelStride: Int,
        fromLeft: Int,
        fromTop: Int,
        fromRight: Int,
        fromBottom: Int,
        to: ByteArray,
        toOffset: Int,
        toPixelStride: Int,
        toShift: Int,
    ): Boolean

    external fun putPairsSwapped(
        to: ByteBuffer,
        position: Int,
        from: ByteArray,
        offset: Int,
        count: Int,
    ): Boolean

    external fun sampleNV12(
        to: ByteArray,
        from: ByteArray,
        width: Int,
        height: Int,
        sample: Int,
    ): Boolean

    private external fun isLicenseValid(jarray: ByteArray, message: ByteArray, sign: ByteArray): Boolean

    // Base64-encoded RSA public key used to verify activation tokens
    private external fun getJWTToken(): String

    private external fun encryptByteArray(data: ByteArray): ByteArray

    private external fun decryptByteArray(data: ByteArray): ByteArray

    private external fun encryptAsset(assetManager: AssetManager, filename: String): Interpreter

    private external fun decryptAsset(assetManager: AssetManager, filename: String): Interpreter

    internal fun init() {
        System.loadLibrary("oz_native")
    }

    fun decryptAsset(filename: String): Interpreter {
        val assetManager = CoreInternal.context.assets
        return NativeLibWrapper.decryptAsset(assetManager, filename)
    }

    fun decryptLogData(data: ByteArray): ByteArray {
        return decryptByteArray(data)
    }

    fun encryptLogData(data: ByteArray): ByteArray {
        return encryptByteArray(data)
    }

    internal fun isLicenseValid(license: License): Boolean {
        // Kotlin's toByteArray encodes each string as UTF-8 before it reaches native code.
        return isLicenseValid(
            license.encodedPublicKey.toByteArray(),
            license.payloadB64.toByteArray(),
            license.signature.toByteArray()
        )
    }

    internal fun verifyJWTToken(activationToken: String) {

        val keyBytes: ByteArray = Base64.decode(
            getJWTToken(),
            Base64.DEFAULT
        )
        // X509EncodedKeySpec expects DER SubjectPublicKeyInfo bytes, and generatePublic throws
        // InvalidKeySpecException if the decoded bytes are not in that form.
        val spec = X509EncodedKeySpec(keyBytes)
        val keyFactory = KeyFactory.getInstance("RSA")
        val publicKey = keyFactory.generatePublic(spec)

        // API 26 and above use the auth0 verifier; older versions pass the same key to
        // SupportJWTVerifier.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The private key is null because this algorithm only verifies signatures and never
            // signs.
            val algorithm = Algorithm.RSA256(publicKey as RSAPublicKey, null)
            val verifier = JWT.require(algorithm)
                .ignoreIssuedAt()
                .build()
            // Throws JWTVerificationException when the signature or a checked claim fails; the
            // decoded token is discarded.
            verifier.verify(activationToken)

        } else {
            val verifier = SupportJWTVerifier()
            verifier.verify(activationToken, publicKey as RSAPublicKey)
        }
    }
}
