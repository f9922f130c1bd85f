/*
 * Encrypts a command with a fresh random AES key and IV, wraps that key with an RSA public key,
 * and joins the three Base64 parts with dots. decrypt undoes the AES step when given the key and
 * IV as Base64. verifySignature checks an RSA SHA-256 signature. Both verifySignature and encrypt
 * rely on loadPublicKey, which turns Base64 X.509 key text into an RSA key. The object holds no
 * state, so calls may come in any order.
 */
package com.fenvabex.mfl.face.encryption

import android.util.Base64
import java.security.Key
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.random.asKotlinRandom

object HybridCipher {

    // Returns "<AES-encrypted data>.<RSA-encrypted AES key>.<IV>", each part Base64 without wrapping; "" on failure.
    fun encrypt(jsonCommand: String, rsaPublicKey: String): String {
        try {
            val iv = ByteArray(16)
            SecureRandom().nextBytes(iv)

            val allowedChars = ('a'..'z') + ('A'..'Z') + ('0'..'9')
            val keyRandom = SecureRandom().asKotlinRandom()
            // 32 characters from 62 letters and digits encode to one byte each, giving a 32-byte
            // key and so AES-256.
            val aesKeyString = (1..32).map { allowedChars.random(keyRandom) }.joinToString("")
            val aesKey = aesKeyString.toByteArray()

            val cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(aesKey, "AES"), IvParameterSpec(iv))

            val encryptedText = cipher.doFinal(jsonCommand.toByteArray())

            val ivKey = String(Base64.encode(iv, Base64.NO_WRAP))

            val byteArrayAesKey = Base64.decode(String(Base64.encode(aesKey, Base64.NO_WRAP)), Base64.DEFAULT)

            val rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            rsaCipher.init(Cipher.ENCRYPT_MODE, loadPublicKey(rsaPublicKey))

            // RSA encrypts the 32 raw key bytes, not their Base64 text, so the RSA key must hold
            // them plus 11 bytes of PKCS#1 padding.
            val encryptedAesKey = String(
                Base64.encode(rsaCipher.doFinal(byteArrayAesKey), Base64.NO_WRAP)
            )

            val encryptedData = String(Base64.encode(encryptedText, Base64.NO_WRAP))
            val hybridCommand = "$encryptedData.$encryptedAesKey.$ivKey"
            return hybridCommand
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return ""
    }

    fun verifySignature(aesDecryptedData: String, rsaSignature: String, publicKey: String): Boolean {
        val key = loadPublicKey(publicKey) as PublicKey

        val signature = Signature.getInstance("SHA256withRSA")
        signature.initVerify(key)
        // The signed data is the Base64-decoded bytes, so aesDecryptedData must be Base64 text;
        // decode and key errors are thrown here, not caught.
        signature.update(Base64.decode(aesDecryptedData, Base64.DEFAULT))

        return signature.verify(Base64.decode(rsaSignature.toByteArray(), Base64.DEFAULT))
    }

    fun decrypt(dataToDecrypt: String, aesKeyString: String, ivKeyString: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING")
        val iv = IvParameterSpec(Base64.decode(ivKeyString, Base64.DEFAULT))
        // aesKeyString must decode to 16, 24 or 32 bytes; a wrong key, IV or padding makes doFinal
        // throw.
        val aesKey = SecretKeySpec(Base64.decode(aesKeyString, Base64.DEFAULT), "AES")

        cipher.init(Cipher.DECRYPT_MODE, aesKey, iv)
        val encryptData = Base64.decode(dataToDecrypt, Base64.DEFAULT)
        val decryptedData = cipher.doFinal(encryptData)

        return String(decryptedData)
    }

    fun loadPublicKey(publicKeyString: String): Key {
        val byteArrayPublicKey = Base64.decode(publicKeyString, Base64.DEFAULT)
        val publicKeySpec = X509EncodedKeySpec(byteArrayPublicKey)
        val keyFactory = KeyFactory.getInstance("RSA")
        return keyFactory.generatePublic(publicKeySpec)
    }
}
