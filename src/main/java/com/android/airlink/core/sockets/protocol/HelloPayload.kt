/*
 * Serializable hello body: device id, name, model, Base64 public key, app version.
 */
package com.android.airlink.core.sockets.protocol

import kotlinx.serialization.Serializable

@Serializable
data class HelloPayload(
    val deviceId: String,
    val deviceName: String,
    val deviceModel: String,
    val publicKeyBase64: String,
    val appVersion: Int
)
