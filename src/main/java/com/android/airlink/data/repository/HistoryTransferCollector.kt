/*
 * Maps each emitted list of stored transfer entities to domain transfer records and forwards the
 * whole list downstream, giving one emission out for each emission in.
 */
package com.android.airlink.data.repository

import com.android.airlink.core.storage.db.TransferEntity
import com.android.airlink.domain.model.TransferDirection
import com.android.airlink.domain.model.TransferRecord
import com.android.airlink.domain.model.TransferStatus
import kotlinx.coroutines.flow.FlowCollector

class HistoryTransferCollector(
    private val collector: FlowCollector<List<TransferRecord>>
) : FlowCollector<List<TransferEntity>> {
    override suspend fun emit(value: List<TransferEntity>) {
        // An empty list maps to an empty list and is still emitted. valueOf throws
        // IllegalArgumentException when a stored direction or status string is not an exact
        // constant name, which fails the collection.
        val records = value.map { entity ->
            TransferRecord(
                id = entity.id,
                fileName = entity.fileName,
                fileSize = entity.fileSize,
                direction = TransferDirection.valueOf(entity.direction),
                status = TransferStatus.valueOf(entity.status),
                deviceId = entity.deviceId,
                deviceName = entity.deviceName,
                timestamp = entity.timestamp,
                durationMs = entity.durationMs,
                speedBytesPerSecond = entity.speedBytesPerSecond,
                storagePath = entity.storagePath
            )
        }
        collector.emit(records)
    }
}
