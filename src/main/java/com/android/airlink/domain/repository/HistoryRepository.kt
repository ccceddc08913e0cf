/*
 * Declares transfer history storage: an observable record list plus suspending insert,
 * delete-by-id and clear operations.
 */
package com.android.airlink.domain.repository

import com.android.airlink.domain.model.TransferRecord
import kotlinx.coroutines.flow.Flow

interface HistoryRepository {
    fun getHistory(): Flow<List<TransferRecord>>
    suspend fun insertRecord(record: TransferRecord)
    suspend fun clearHistory()
    suspend fun deleteRecord(id: String)
}
