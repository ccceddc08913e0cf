/*
 * Serializable cancellation message giving a job ID and a text reason.
 */
package com.android.airlink.core.sockets.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CancelPayload(
    val jobId: String,
    val reason: String,
)
