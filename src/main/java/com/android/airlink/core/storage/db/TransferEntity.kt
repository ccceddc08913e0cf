package com.android.airlink.core.storage.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One stored history row; direction and status hold enum names. */
@Entity(tableName = "transfers")
data class TransferEntity(
    @PrimaryKey val id: String,
    val fileName: String,
    val fileSize: Long,
    val direction: String,
    val status: String,
    val deviceId: String,
    val deviceName: String,
    val timestamp: Long,
    val durationMs: Long,
    val speedBytesPerSecond: Double,
    val storagePath: String
)
