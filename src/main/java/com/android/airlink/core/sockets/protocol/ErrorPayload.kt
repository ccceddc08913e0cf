/*
 * Serializable message body pairing an integer error code with readable text.
 */
package com.android.airlink.core.sockets.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ErrorPayload(
    val code: Int,
    val message: String
)
