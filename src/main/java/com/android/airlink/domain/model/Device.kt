/*
 * An immutable peer description; the trailing link fields stay null unless the discovery path
 * supplies them.
 */
package com.android.airlink.domain.model

data class Device(
    val id: String,
    val name: String,
    val model: String,
    val publicKeyBase64: String,
    val capabilities: String,
    val protocolVersion: Int,
    val connectionType: ConnectionType,
    val macAddress: String? = null,
    val rssi: Int? = null,
    val ipAddress: String? = null
)
