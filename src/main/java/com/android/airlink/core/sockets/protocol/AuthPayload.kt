/*
 * Serializable message whose only field is a verification code string.
 */
package com.android.airlink.core.sockets.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AuthPayload(
    val verificationCode: String,
)
