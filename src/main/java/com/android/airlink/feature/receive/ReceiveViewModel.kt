/*
 * Mirrors incoming transfer requests from TransferRepository into one nullable StateFlow that the
 * receive dialog observes. Each collected job replaces the one shown, except rejected or cancelled
 * jobs, which clear the dialog only if they are the job on screen. Accepting goes straight to the
 * repository; rejecting also clears the dialog at once.
 */
package com.android.airlink.feature.receive

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.android.airlink.domain.model.TransferJob
import com.android.airlink.domain.model.TransferStatus
import com.android.airlink.domain.repository.TransferRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Keeps the transfer server listening for as long as it lives and exposes the incoming job the
 * receive dialog shows.
 */
@HiltViewModel
class ReceiveViewModel @Inject constructor(
    private val transferRepository: TransferRepository
) : ViewModel() {

    private val _activeReceive = MutableStateFlow<TransferJob?>(null)
    val activeReceive: StateFlow<TransferJob?> = _activeReceive.asStateFlow()

    init {
        viewModelScope.launch {
            transferRepository.observeIncomingTransferRequest().collect { job ->
                // A declined or cancelled job has nothing left to show.
                if (job.status == TransferStatus.REJECTED || job.status == TransferStatus.CANCELLED) {
                    // dismiss compares ids, so a late cancellation of an older job does not hide a
                    // newer request.
                    dismiss(job.id)
                } else {
                    _activeReceive.value = job
                }
            }
        }
    }

    /**
     * Accepting leaves the job on screen; later status updates from the flow replace it.
     */
    fun acceptTransfer(jobId: String) = transferRepository.acceptTransfer(jobId)

    fun rejectTransfer(jobId: String) {
        transferRepository.rejectTransfer(jobId)
        dismiss(jobId)
    }

    fun dismiss(jobId: String) {
        // update applies the id check and the clear as one atomic step against concurrent writers.
        _activeReceive.update { if (it?.id == jobId) null else it }
    }
}
