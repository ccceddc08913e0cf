/*
 * Implements the crypto engine on JCA primitives: P-256 key pairs, ECDH agreement, HKDF-SHA256
 * derivation of a 32-byte AES key, AES-GCM with a random 12-byte IV and 128-bit tag, and SHA-256
 * over bytes or a streamed file. The identity pair is read from or created in AndroidKeyStore when
 * that keystore loads; otherwise, or on any keystore error, a fresh in-memory pair is returned.
 * Bytes from computeSharedSecret feed deriveAesKey, and the resulting key is what encrypt and
 * decrypt take. Most operations log failures and rethrow them.
 */
package com.android.airlink.core.crypto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.io.FileInputStream
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.inject.Inject
import javax.inject.Singleton
import timber.log.Timber

@Singleton
class CryptoEngineImpl @Inject constructor() : CryptoEngine {

    companion object {
        private const val IDENTITY_KEY_ALIAS = "AirLinkIdentityKey"
        private const val GCM_IV_SIZE_BYTES = 12
        private const val GCM_TAG_SIZE_BITS = 128
        private const val AES_KEY_SIZE_BITS = 256
    }

    /**
     * One generator is shared by all encrypt calls to fill IVs.
     */
    private val secureRandom = SecureRandom()

    /**
     * Resolved on first use; null when AndroidKeyStore cannot load, which
     * getOrCreateIdentityKeyPair checks before touching it.
     */
    private val keyStore: KeyStore? by lazy {
        try {
            KeyStore.getInstance("AndroidKeyStore").apply {
                // AndroidKeyStore must be loaded before use; it takes no stream, hence null.
                load(null)
            }
        } catch (e: Exception) {
            Timber.w("AndroidKeyStore is not available, likely running on host JVM for testing: %s", e.message)
            null
        }
    }


    /**
     * The alias only appears in the log message; the pair is generated in memory and not stored.
     */
    override fun generateKeyPair(alias: String): KeyPair {
        return try {
            val keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC)
            keyPairGenerator.initialize(ECGenParameterSpec("secp256r1"))
            keyPairGenerator.generateKeyPair()
        } catch (e: Exception) {
            Timber.e(e, "Failed to generate key pair: $alias")
            throw e
        }
    }

    override fun getOrCreateIdentityKeyPair(): KeyPair {
        // Without a keystore every call returns a new pair, so the identity is not stable across
        // calls.
        val ks = keyStore ?: return generateKeyPair(IDENTITY_KEY_ALIAS)
        return try {
            if (ks.containsAlias(IDENTITY_KEY_ALIAS)) {
                // The entry has no password; the public half comes from the certificate stored
                // with the key.
                val privateKey = ks.getKey(IDENTITY_KEY_ALIAS, null) as PrivateKey
                val publicKey = ks.getCertificate(IDENTITY_KEY_ALIAS).publicKey
                KeyPair(publicKey, privateKey)
            } else {
                generateIdentityKeyInKeyStore()
            }
        } catch (e: Exception) {
            Timber.w(e, "Android KeyStore identity generation failed, falling back to dynamic EC key pair")
            generateKeyPair(IDENTITY_KEY_ALIAS)
        }
    }

    /**
     * Creates the keystore entry under the fixed alias on secp256r1, with sign and verify purposes
     * and a SHA-256 digest.
     */
    private fun generateIdentityKeyInKeyStore(): KeyPair {
        val keyPairGenerator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC,
            "AndroidKeyStore"
        )
        val parameterSpec = KeyGenParameterSpec.Builder(
            IDENTITY_KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        ).apply {
            setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            setDigests(KeyProperties.DIGEST_SHA256)
        }.build()

        keyPairGenerator.initialize(parameterSpec)
        return keyPairGenerator.generateKeyPair()
    }

    /**
     * Each side combines its own private key with the peer's public key, and both arrive at the
     * same secret; on P-256 it is 32 bytes.
     */
    override fun computeSharedSecret(privateKey: PrivateKey, otherPublicKey: PublicKey): ByteArray {
        return try {
            val keyAgreement = KeyAgreement.getInstance("ECDH")
            keyAgreement.init(privateKey)
            keyAgreement.doPhase(otherPublicKey, true)
            keyAgreement.generateSecret()
        } catch (e: Exception) {
            Timber.e(e, "ECDH Key Agreement failed")
            throw e
        }
    }

    override fun deriveAesKey(
        sharedSecret: ByteArray,
        salt: ByteArray?,
        info: ByteArray?
    ): SecretKey {
        // 256 / 8 = 32 bytes of key material are requested.
        val derivedBytes = hkdfExpandExtract(sharedSecret, salt, info, AES_KEY_SIZE_BITS / 8)
        return SecretKeySpec(derivedBytes, KeyProperties.KEY_ALGORITHM_AES)
    }

    /**
     * Simple HKDF (RFC 5869) implementation using HmacSHA256
     */
    private fun hkdfExpandExtract(ikm: ByteArray, salt: ByteArray?, info: ByteArray?, length: Int): ByteArray {
        // RFC 5869: extract computes PRK = HMAC(salt, ikm), then expand chains T(i) = HMAC(PRK,
        // T(i-1) || info || i) until length bytes are filled.
        val mac = Mac.getInstance("HmacSHA256")
        
        // 1. Extract
        val actualSalt = salt ?: ByteArray(32) // Default salt is zero-filled if none given
        mac.init(SecretKeySpec(actualSalt, "HmacSHA256"))
        val prk = mac.doFinal(ikm) // Pseudo-Random Key (PRK)

        // 2. Expand
        val actualInfo = info ?: ByteArray(0)
        var t = ByteArray(0) // T(0) is empty
        val okm = ByteArray(length) // Output Key Material (OKM)
        
        var cursor = 0
        var i = 1
        // Each block yields 32 bytes: length 32 takes one pass, while length 40 takes two, copying
        // 32 and then 8.
        while (cursor < length) {
            // Re-keying with PRK is needed because mac was last keyed with the salt during
            // extract.
            mac.init(SecretKeySpec(prk, "HmacSHA256"))
            mac.update(t)
            mac.update(actualInfo)
            mac.update(i.toByte())
            t = mac.doFinal()
            
            // Only the final block is cut short, to the bytes still missing.
            val bytesToCopy = minOf(t.size, length - cursor)
            System.arraycopy(t, 0, okm, cursor, bytesToCopy)
            cursor += bytesToCopy
            i++
        }
        return okm
    }

    override fun encrypt(data: ByteArray, secretKey: SecretKey): EncryptedPayload {
        return try {
            // A fresh random IV on every call keeps the key from ever being reused with the same
            // IV under GCM.
            val iv = ByteArray(GCM_IV_SIZE_BYTES)
            secureRandom.nextBytes(iv)

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val spec = GCMParameterSpec(GCM_TAG_SIZE_BITS, iv)
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, spec)

            // The JCA GCM output has the 16-byte authentication tag appended after the encrypted
            // bytes.
            val cipherText = cipher.doFinal(data)
            // The IV travels with the ciphertext because decrypt must supply the same one.
            EncryptedPayload(iv, cipherText)
        } catch (e: Exception) {
            Timber.e(e, "AES Encryption failed")
            throw e
        }
    }

    override fun decrypt(encryptedPayload: EncryptedPayload, secretKey: SecretKey): ByteArray {
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val spec = GCMParameterSpec(GCM_TAG_SIZE_BITS, encryptedPayload.iv)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)

            // doFinal checks the tag and throws if the key, IV or data do not match what was
            // encrypted.
            cipher.doFinal(encryptedPayload.cipherText)
        } catch (e: Exception) {
            Timber.e(e, "AES Decryption failed")
            throw e
        }
    }

    /**
     * One-shot digest that always returns 32 bytes.
     */
    override fun calculateSha256(data: ByteArray): ByteArray {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            digest.digest(data)
        } catch (e: Exception) {
            Timber.e(e, "SHA-256 hash failed")
            throw e
        }
    }

    override fun calculateFileSha256(filePath: String): ByteArray {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            val file = File(filePath)
            // Reading in 8 KB chunks keeps memory use flat regardless of file size.
            val buffer = ByteArray(8192) // 8KB buffer
            // use closes the stream even when a read throws.
            FileInputStream(file).use { fis ->
                var bytesRead: Int
                // read returns -1 at end of file, which ends the loop; each chunk feeds only the
                // bytes actually read.
                while (fis.read(buffer).also { bytesRead = it } != -1) {
                    digest.update(buffer, 0, bytesRead)
                }
            }
            digest.digest()
        } catch (e: Exception) {
            // A missing or unreadable file surfaces here as an IO exception, which is logged and
            // rethrown.
            Timber.e(e, "SHA-256 file hash failed for: $filePath")
            throw e
        }
    }
}
