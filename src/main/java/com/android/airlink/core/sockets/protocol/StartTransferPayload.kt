package com.android.airlink.core.sockets.protocol

import kotlinx.serialization.Serializable

/**
 * Total size is a Long so totals beyond 2 GiB fit.
 */
@Serializable
data class StartTransferPayload(
    val jobId: String,
    val fileCount: Int,
    val totalSizeBytes: Long
)
