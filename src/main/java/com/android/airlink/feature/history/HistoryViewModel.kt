/*
 * Exposes the transfer history as state and passes delete and clear requests to the repository,
 * each launched in the model's scope so it is cancelled if the model is cleared.
 */
package com.android.airlink.feature.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.android.airlink.domain.repository.HistoryRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class HistoryViewModel @Inject constructor(
    private val historyRepository: HistoryRepository
) : ViewModel() {

    /**
     * Collection begins with the first subscriber and continues until the model is cleared, and
     * the list is empty until the first emission.
     */
    val historyRecords = historyRepository.getHistory()
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    fun clearHistory() {
        viewModelScope.launch {
            historyRepository.clearHistory()
        }
    }

    fun deleteRecord(id: String) {
        viewModelScope.launch {
            historyRepository.deleteRecord(id)
        }
    }
}
