/*
 * Serializable heartbeat message body that carries a single Long timestamp field.
 */
package com.android.airlink.core.sockets.protocol

import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatPayload(
    val timestamp: Long
)
