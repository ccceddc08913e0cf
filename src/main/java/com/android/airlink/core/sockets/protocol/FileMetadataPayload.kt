/*
 * Serializable description of one file in a job: position, name, size, MIME type, and Base64
 * SHA-256 digest.
 */
package com.android.airlink.core.sockets.protocol

import kotlinx.serialization.Serializable

@Serializable
data class FileMetadataPayload(
    val jobId: String,
    val fileIndex: Int,
    val fileName: String,
    val fileSize: Long,
    val mimeType: String,
    val sha256Base64: String
)
