/*
 * A cold flow: each collect starts collecting the DAO's entity flow and passes every list through
 * a new HistoryTransferCollector for that caller.
 */
package com.android.airlink.data.repository

import com.android.airlink.core.storage.db.TransferEntity
import com.android.airlink.domain.model.TransferRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HistoryTransferFlow(
    private val upstream: Flow<List<TransferEntity>>
) : Flow<List<TransferRecord>> {
    override suspend fun collect(collector: FlowCollector<List<TransferRecord>>) {
        upstream.collect(HistoryTransferCollector(collector))
    }
}
