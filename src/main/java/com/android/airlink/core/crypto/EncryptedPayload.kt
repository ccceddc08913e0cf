/*
 * Holds an initialisation vector together with its matching cipher text.
 */
package com.android.airlink.core.crypto

class EncryptedPayload(val iv: ByteArray, val cipherText: ByteArray)
