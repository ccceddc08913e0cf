package com.android.airlink.core.crypto

import android.util.Base64

/**
 * A cross-platform Base64 compatible encoder/decoder.
 * Uses android.util.Base64 on Android devices, and java.util.Base64 on standard JVM environments (like Unit Tests).
 */
object Base64Compat {
    fun encode(data: ByteArray): String {
        // Any exception falls back to java.util.Base64. This covers a missing android.util.Base64
        // and also errors thrown inside it, which arrive wrapped in InvocationTargetException.
        return try {
            // Attempt to use Android's Base64 class via reflection
            val clazz = Class.forName("android.util.Base64")
            val method = clazz.getMethod("encodeToString", ByteArray::class.java, Int::class.javaPrimitiveType)
            // NO_WRAP emits no line breaks, matching the java.util basic encoder, so both paths
            // give the same string.
            method.invoke(null, data, Base64.NO_WRAP) as String
        } catch (e: Exception) {
            java.util.Base64.getEncoder().encodeToString(data)
        }
    }

    fun decode(data: String): ByteArray {
        return try {
            val clazz = Class.forName("android.util.Base64")
            val method = clazz.getMethod("decode", String::class.java, Int::class.javaPrimitiveType)
            method.invoke(null, data, Base64.NO_WRAP) as ByteArray
        } catch (e: Exception) {
            // The basic decoder rejects characters outside the alphabet, including whitespace,
            // with IllegalArgumentException.
            java.util.Base64.getDecoder().decode(data)
        }
    }
}
