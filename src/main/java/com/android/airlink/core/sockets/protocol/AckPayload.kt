/*
 * Serializable job acknowledgement; fileIndex and chunkIndex default to -1 when omitted.
 */
package com.android.airlink.core.sockets.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AckPayload(
    val accepted: Boolean,
    val jobId: String,
    val fileIndex: Int = -1,
    val chunkIndex: Int = -1,
)
