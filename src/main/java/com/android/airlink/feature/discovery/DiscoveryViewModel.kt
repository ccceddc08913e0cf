/*
 * Holds the discovery screen's nearby-device list and local profile, and keeps this device's
 * broadcast matching its profile. Construction loads the profile and starts broadcasting, and
 * later reloads restart it only after a rename. Callers start and stop scanning, and clearing the
 * model stops both scanning and broadcasting.
 */
package com.android.airlink.feature.discovery

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.android.airlink.domain.model.Device
import com.android.airlink.domain.repository.DiscoveryRepository
import com.android.airlink.domain.repository.ProfileRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class DiscoveryViewModel @Inject constructor(
    private val discoveryRepository: DiscoveryRepository,
    private val profileRepository: ProfileRepository
) : ViewModel() {

    /**
     * Collection begins with the first subscriber and then continues for the model's lifetime, and
     * the list stays empty until the repository emits.
     */
    val nearbyDevices = discoveryRepository.observeNearbyDevices()
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    private val _localDevice = MutableStateFlow<Device?>(null)
    val localDevice = _localDevice.asStateFlow()

    init {
        loadLocalProfile()
    }

    fun loadLocalProfile() {
        viewModelScope.launch {
            val profile = profileRepository.getDeviceProfile()
            // A reload restarts broadcasting only after a rename, so peers see the new name.
            val previous = _localDevice.value
            if (previous?.name == profile.name) return@launch
            // On the first load nothing is broadcasting yet, so the stop runs only when an earlier
            // profile is being replaced.
            if (previous != null) discoveryRepository.stopBroadcasting()
            _localDevice.value = profile
            // Start broadcasting immediately
            discoveryRepository.startBroadcasting(profile.id, profile.name, profile.model, profile.publicKeyBase64)
        }
    }

    fun startDiscovery() {
        discoveryRepository.startDiscovery()
    }

    fun stopDiscovery() {
        discoveryRepository.stopDiscovery()
    }

    override fun onCleared() {
        // Stop discovery and broadcasting when the ViewModel is cleared
        discoveryRepository.stopDiscovery()
        discoveryRepository.stopBroadcasting()
        super.onCleared()
    }
}
