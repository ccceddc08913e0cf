/*
 * Holds the onboarding screen's state: a device name and five permission flags, each exposed as a
 * read-only StateFlow. When the ViewModel is created, it loads the stored profile in the
 * background and copies its name into the name state. The UI then edits the name through
 * updateDeviceName and refreshes the flags by calling checkPermissions with a Context.
 * finishOnboarding saves the name and the completed flag, and then hands control back through a
 * callback.
 */
package com.android.airlink.feature.profile

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.android.airlink.core.permissions.PermissionManager
import com.android.airlink.domain.repository.ProfileRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class OnboardingViewModel @Inject constructor(
    private val profileRepository: ProfileRepository
) : ViewModel() {

    /**
     * Starts empty and gets the stored profile name when the init load finishes. After that it
     * holds the user's unsaved edits.
     */
    private val _deviceName = MutableStateFlow("")
    val deviceName: StateFlow<String> = _deviceName.asStateFlow()

    /**
     * All five flags start false and change only when checkPermissions runs. They do not watch for
     * permission changes on their own.
     */
    private val _isBluetoothGranted = MutableStateFlow(false)
    val isBluetoothGranted: StateFlow<Boolean> = _isBluetoothGranted.asStateFlow()

    private val _isWifiGranted = MutableStateFlow(false)
    val isWifiGranted: StateFlow<Boolean> = _isWifiGranted.asStateFlow()

    private val _isStorageGranted = MutableStateFlow(false)
    val isStorageGranted: StateFlow<Boolean> = _isStorageGranted.asStateFlow()

    private val _isCameraGranted = MutableStateFlow(false)
    val isCameraGranted: StateFlow<Boolean> = _isCameraGranted.asStateFlow()

    private val _isNotificationGranted = MutableStateFlow(false)
    val isNotificationGranted: StateFlow<Boolean> = _isNotificationGranted.asStateFlow()

    init {
        viewModelScope.launch {
            val profile = profileRepository.getDeviceProfile()
            _deviceName.value = profile.name
        }
    }

    fun updateDeviceName(name: String) {
        _deviceName.value = name
    }

    /**
     * No Context is kept, and the flags show the state at the most recent call. Call this again
     * whenever grants may have changed.
     */
    fun checkPermissions(context: Context) {
        _isBluetoothGranted.value = PermissionManager.arePermissionsGranted(context, PermissionManager.bluetoothPermissions)
        _isWifiGranted.value = PermissionManager.arePermissionsGranted(context, PermissionManager.wifiPermissions)
        _isStorageGranted.value = PermissionManager.arePermissionsGranted(context, PermissionManager.storagePermissions)
        _isCameraGranted.value = PermissionManager.arePermissionsGranted(context, PermissionManager.cameraPermissions)
        _isNotificationGranted.value = PermissionManager.arePermissionsGranted(context, PermissionManager.notificationPermissions)
    }

    fun finishOnboarding(onSuccess: () -> Unit) {
        viewModelScope.launch {
            // A blank name keeps the stored one
            if (_deviceName.value.isNotBlank()) {
                // The name is trimmed before saving, so "  Tab " is stored as "Tab". The in-memory
                // value keeps its spaces.
                profileRepository.updateDeviceName(_deviceName.value.trim())
            }
            // Onboarding is marked completed whether or not a name was saved. If either suspend
            // call throws, onSuccess is never reached.
            profileRepository.setOnboardingCompleted(true)
            onSuccess()
        }
    }
}
