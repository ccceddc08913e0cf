/*
 * Gives the QR screen the local device profile as a nullable StateFlow. The value is null until
 * the repository load, started once during construction, finishes.
 */
package com.android.airlink.feature.qr

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.android.airlink.domain.model.Device
import com.android.airlink.domain.repository.ProfileRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class QrViewModel @Inject constructor(
    private val profileRepository: ProfileRepository
) : ViewModel() {

    /**
     * Observers must handle null first. The value is loaded only once, so later profile changes do
     * not appear here.
     */
    private val _localDevice = MutableStateFlow<Device?>(null)
    val localDevice: StateFlow<Device?> = _localDevice.asStateFlow()

    init {
        loadLocalProfile()
    }

    /**
     * If getDeviceProfile throws, the launch ends and the value stays null.
     */
    private fun loadLocalProfile() {
        viewModelScope.launch {
            _localDevice.value = profileRepository.getDeviceProfile()
        }
    }
}
