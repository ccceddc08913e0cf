package com.android.airlink.domain.model

// ===== Model đại diện cho một job truyền file =====

data class TransferJob(
    val id: String,
    val device: Device,
    val fileNames: List<String>,
    val totalSizeBytes: Long,
    val direction: TransferDirection,
    val status: TransferStatus,

    // Progress
    val bytesTransferred: Long = 0L,
    val progress: Float = 0f,

    // Metrics
    val speedBytesPerSecond: Double = 0.0,
    val timeRemainingSeconds: Long = 0L,

    // Error (nếu có)
    val error: String? = null,

    // Các URI local của tập tin đã nhận
    val receivedUris: List<String> = emptyList()
)
