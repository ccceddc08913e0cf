/*
 * Serializable message body that carries only a job identifier string.
 */
package com.android.airlink.core.sockets.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CompletePayload(
    val jobId: String
)
