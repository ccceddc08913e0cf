/*
 * Declares file transfer operations: sending URIs to a device as a job stream, acting on jobs by
 * id, and observing incoming requests and active jobs.
 */
package com.android.airlink.domain.repository

import com.android.airlink.domain.model.Device
import com.android.airlink.domain.model.TransferJob
import kotlinx.coroutines.flow.Flow

interface TransferRepository {
    fun sendFiles(device: Device, fileUris: List<String>): Flow<TransferJob>
    fun acceptTransfer(jobId: String)
    fun rejectTransfer(jobId: String)
    fun cancelTransfer(jobId: String)
    fun observeIncomingTransferRequest(): Flow<TransferJob>
    fun observeActiveTransfers(): Flow<List<TransferJob>>
}
