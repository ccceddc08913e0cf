package com.android.airlink.domain.model

// ===== Model đại diện cho một bản ghi lịch sử truyền file =====

data class TransferRecord(
    val id: String,
    val fileName: String,
    val fileSize: Long,
    val direction: TransferDirection,
    val status: TransferStatus,
    val deviceId: String,
    val deviceName: String,
    val timestamp: Long,
    val durationMs: Long,
    val speedBytesPerSecond: Double,
    val storagePath: String           // URI local của file
)
