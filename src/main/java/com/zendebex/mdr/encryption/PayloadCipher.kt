package com.zendebex.mdr.encryption

import android.util.Base64
import java.security.Key
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object PayloadCipher {

    private fun parsePublicKey(publicKeyString: String): Key {
        // Decode the Base64 encoded public key
        val decodedKeyBytes = Base64.decode(publicKeyString, Base64.DEFAULT)
        val keySpec = X509EncodedKeySpec(decodedKeyBytes)
        // The key string must be Base64 of an X.509-encoded RSA public key.
        val keyFactory = KeyFactory.getInstance("RSA")
        return keyFactory.generatePublic(keySpec)
    }


    // Function to verify the signature of data using the public key
    private fun verifySignature(data: String, signatureString: String, publicKeyString: String): Boolean {
        val publicKey = parsePublicKey(publicKeyString) as PublicKey
        val signature = Signature.getInstance("SHA256withRSA")
        signature.initVerify(publicKey)
        // Decode the Base64 data string into bytes
        val dataBytes = Base64.decode(data, Base64.DEFAULT)
        signature.update(dataBytes)
        val signatureBytes = Base64.decode(signatureString.toByteArray(), Base64.DEFAULT)
        return signature.verify(signatureBytes)
    }


    fun decryptPayload(dataToDecrypt: String): String {
        // We first decode from Base64 into a byte array
        val ciphertext = Base64.decode(dataToDecrypt, Base64.DEFAULT)
        // Define how much of the input is the nonce (12)
        val nonceSize = 12
        // The MAC tag is 16 bytes (128 bits) and the AES key
        // placed after the nonce is 32 bytes (256 bits)
        val macSize = 16
        // These 32 bytes become the AES-256 key; no additional authenticated data is passed to the
        // cipher.
        val aadSize = 32
        // The decoded layout is ciphertext | 12-byte nonce | 32-byte key | 16-byte tag. For 100
        // bytes: ciphertext 0..39, nonce 40..51, key 52..83, tag 84..99. Under 60 bytes makes this
        // negative and copyOfRange throws; exactly 60 yields an empty string.
        val ciphertextSizeTmp = ciphertext.size - nonceSize - aadSize - macSize
        // Obtain our nonce value @ 12 bytes
        val nonce = ciphertext.copyOfRange(ciphertextSizeTmp, ciphertextSizeTmp + nonceSize)
        // Obtain the AES key @ 32 bytes
        val aad = ciphertext.copyOfRange(ciphertextSizeTmp + nonceSize,
            ciphertextSizeTmp + nonceSize + aadSize)
        // Combine both the ciphertext and the MAC tag together
        val ciphertextAndTag = ciphertext.copyOfRange(0, ciphertextSizeTmp) +
                ciphertext.copyOfRange(ciphertextSizeTmp + nonceSize + aadSize, ciphertext.size)
        // Initialize the decryption cipher
        val secretKeySpec = SecretKeySpec(aad, "AES")
        // Java's GCM decryption expects the tag appended to the ciphertext, which is why the two
        // slices were rejoined.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Define the decryption parameters and perform decryption
        val gcmSpec = GCMParameterSpec(128, nonce) // IV = Nonce
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, gcmSpec)
        // This throws AEADBadTagException if the tag does not match the key, nonce and ciphertext.
        val plainText = cipher.doFinal(ciphertextAndTag)
        // Convert the byte array into a string
        val stringText = String(plainText, Charsets.UTF_8)
        return stringText
    }


    fun verifyPayload(
        aesDecryptedData: String, // output of decryptPayload
        rsaSignature: String,
        publicKey: String,
    ): Boolean {
        // The data is Base64-decoded before checking, so the decrypted text must itself be Base64,
        // and the signature covers the decoded bytes.
        return verifySignature(aesDecryptedData, rsaSignature, publicKey)
    }

}
