package com.android.airlink.core.crypto

import java.security.KeyPair
import java.security.PrivateKey
import java.security.PublicKey
import javax.crypto.SecretKey

/**
 * Both peers must use the same salt and info in deriveAesKey to reach the same key. A payload
 * decrypts only with the key that encrypted it, and its iv travels separately from cipherText.
 */
interface CryptoEngine {
    /**
     * Generates or loads a stable ECDH elliptic curve identity keypair.
     */
    fun getOrCreateIdentityKeyPair(): KeyPair

    /**
     * Generates an ephemeral keypair.
     */
    fun generateKeyPair(alias: String): KeyPair

    /**
     * Computes a shared secret using ECDH (Elliptic Curve Diffie-Hellman)
     */
    fun computeSharedSecret(privateKey: PrivateKey, otherPublicKey: PublicKey): ByteArray

    /**
     * Derives a strong AES-256 SecretKey using HKDF over the raw shared secret bytes.
     */
    fun deriveAesKey(sharedSecret: ByteArray, salt: ByteArray? = null, info: ByteArray? = null): SecretKey

    /**
     * Encrypts given plaintext using AES-256-GCM, returning combined EncryptedPayload (IV + Ciphertext+Tag).
     */
    fun encrypt(data: ByteArray, secretKey: SecretKey): EncryptedPayload

    /**
     * Decrypts a given EncryptedPayload using AES-256-GCM.
     */
    fun decrypt(encryptedPayload: EncryptedPayload, secretKey: SecretKey): ByteArray

    /**
     * Calculates SHA-256 hash of the given raw byte data.
     */
    fun calculateSha256(data: ByteArray): ByteArray

    /**
     * Calculates SHA-256 streaming checksum of the file at the given path.
     */
    fun calculateFileSha256(filePath: String): ByteArray
}
