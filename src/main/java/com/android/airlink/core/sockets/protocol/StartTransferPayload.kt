package com.android.airlink.core.sockets.protocol

import kotlinx.serialization.Serializable

/**
 * Total size is a Long so totals beyond 2 GiB fit. The names let the receiver show what is
 * offered before accepting; an offer without them decodes to an empty list.
 */
@Serializable
data class StartTransferPayload(
    val jobId: String,
    val fileCount: Int,
    val totalSizeBytes: Long,
    val fileNames: List<String> = emptyList()
)
