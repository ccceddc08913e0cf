/*
 * Bridges the settings screen to ProfileRepository: it reads the visibility mode as a StateFlow
 * and launches each edit as a separate coroutine on viewModelScope.
 */
package com.android.airlink.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.android.airlink.domain.repository.ProfileRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val profileRepository: ProfileRepository
) : ViewModel() {

    /**
     * Collection starts with the first subscriber and lasts until the ViewModel is cleared; until
     * the repository emits, readers see "EVERYONE".
     */
    val visibilityMode: StateFlow<String> = profileRepository.getVisibilityMode()
        .stateIn(viewModelScope, SharingStarted.Lazily, "EVERYONE")

    fun updateDeviceName(name: String) {
        viewModelScope.launch {
            profileRepository.updateDeviceName(name)
        }
    }

    fun updateVisibilityMode(mode: String) {
        viewModelScope.launch {
            profileRepository.updateVisibilityMode(mode)
        }
    }
}
