/*
 * Stores and reads transfer history through the DAO. Domain records are turned into entities on
 * insert, and the DAO's entity flow is wrapped so that collectors receive domain records. Enums
 * are saved by name, which is the form the history collector's valueOf expects when reading them
 * back.
 */
package com.android.airlink.data.repository

import com.android.airlink.core.storage.db.AirLinkDao
import com.android.airlink.core.storage.db.TransferEntity
import com.android.airlink.domain.model.TransferRecord
import com.android.airlink.domain.repository.HistoryRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow

@Singleton
class HistoryRepositoryImpl @Inject constructor(
    private val dao: AirLinkDao
) : HistoryRepository {

    override fun getHistory(): Flow<List<TransferRecord>> {
        return HistoryTransferFlow(dao.getAllTransfers())
    }

    override suspend fun insertRecord(record: TransferRecord) {
        dao.insertTransfer(
            TransferEntity(
                id = record.id,
                fileName = record.fileName,
                fileSize = record.fileSize,
                direction = record.direction.name,
                status = record.status.name,
                deviceId = record.deviceId,
                deviceName = record.deviceName,
                timestamp = record.timestamp,
                durationMs = record.durationMs,
                speedBytesPerSecond = record.speedBytesPerSecond,
                storagePath = record.storagePath
            )
        )
    }

    override suspend fun clearHistory() {
        dao.clearAllHistory()
    }

    override suspend fun deleteRecord(id: String) {
        dao.deleteTransferById(id)
    }
}
