/*
 * Serializable reply to a hello, carrying the responder's identity, Base64 public key and
 * acceptance flag.
 */
package com.android.airlink.core.sockets.protocol

import kotlinx.serialization.Serializable

@Serializable
data class HelloResponsePayload(
    val deviceId: String,
    val deviceName: String,
    val deviceModel: String,
    val publicKeyBase64: String,
    val accepted: Boolean
)
