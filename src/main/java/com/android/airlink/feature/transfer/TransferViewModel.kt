package com.android.airlink.feature.transfer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.android.airlink.domain.model.Device
import com.android.airlink.domain.model.TransferJob
import com.android.airlink.domain.repository.DiscoveryRepository
import com.android.airlink.domain.repository.TransferRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class TransferViewModel @Inject constructor(
    private val transferRepository: TransferRepository,
    private val discoveryRepository: DiscoveryRepository,
    private val bumpDetector: BumpDetector
) : ViewModel() {

    private val _currentJob = MutableStateFlow<TransferJob?>(null)
    val currentJob: StateFlow<TransferJob?> = _currentJob.asStateFlow()

    // Bump-to-send: waiting for the user to bump their phone toward a specific device.
    private val _awaitingBump = MutableStateFlow(false)
    val awaitingBump: StateFlow<Boolean> = _awaitingBump.asStateFlow()

    // Bump-to-contact: waiting for a bump without a chosen target device.
    private val _awaitingContact = MutableStateFlow(false)
    val awaitingContact: StateFlow<Boolean> = _awaitingContact.asStateFlow()

    // Live RSSI of the target device while waiting for the bump.
    private val _targetRssi = MutableStateFlow<Int?>(null)
    val targetRssi: StateFlow<Int?> = _targetRssi.asStateFlow()

    // Name of the target device. For bump-to-contact, the strongest nearby device.
    private val _targetDeviceName = MutableStateFlow<String?>(null)
    val targetDeviceName: StateFlow<String?> = _targetDeviceName.asStateFlow()

    // One-shot event: fires when the bump matches the armed device or contact.
    private val _bumpTriggered = MutableStateFlow(false)
    val bumpTriggered: StateFlow<Boolean> = _bumpTriggered.asStateFlow()

    // One-shot event for bump-to-contact: fires when a bump is detected but no
    // nearby device is radio-close enough to be what the user was pointing at.
    private val _bumpMissed = MutableStateFlow(false)
    val bumpMissed: StateFlow<Boolean> = _bumpMissed.asStateFlow()

    private var armedUris: List<String> = emptyList()

    // Target device for the pending send.
    private var armedDevice: Device? = null

    // Most recently emitted nearby list; used to pick the contact target.
    private var latestNearby: List<Device> = emptyList()

    // Single watcher job covering both "bump" modes; cancelled in finishBump and onCleared.
    private var bumpWatcher: Job? = null

    /**
     * Wait for a physical bump, then send [fileUris] to [device] if it is close enough.
     * Two-stage filter:
     *  - the user's phone is moving sharply (the "bump"), via BumpDetector, AND
     *  - we're close to that specific target device, via BLE RSSI.
     */
    fun armBumpToSend(device: Device, fileUris: List<String>) {
        if (_awaitingBump.value || _awaitingContact.value) return
        // Arming is refused while any job value is present.
        if (_currentJob.value != null) return
        armedDevice = device
        armedUris = fileUris
        _awaitingBump.value = true
        // Seed with the last known RSSI so a bump before the first discovery emission still has a
        // value.
        _targetRssi.value = device.rssi
        _targetDeviceName.value = device.name

        discoveryRepository.startDiscovery()
        bumpWatcher = viewModelScope.launch {
            // Child coroutine so RSSI updates run alongside the bump collector; one cancel of
            // bumpWatcher stops both.
            launch {
                discoveryRepository.observeNearbyDevices().collect { devices ->
                    devices.firstOrNull { it.id == device.id }?.let { seen ->
                        // Discovery's copy carries the BLE address that a device from a QR code lacks.
                        armedDevice = seen
                        seen.rssi?.let { _targetRssi.value = it }
                    }
                }
            }
            bumpDetector.bumps().collect {
                val rssi = _targetRssi.value
                // A bump with no RSSI reading yet is accepted as close. -60 is rejected; -55 or
                // higher passes.
                if (rssi == null || rssi >= RSSI_NEAR_DBM) {
                    _bumpTriggered.value = true
                    finishBump()
                }
            }
        }
    }

    /**
     * Arm bump-to-send without a chosen device. On a bump the strongest nearby
     * receiver becomes the send target if it is close enough; otherwise
     * [bumpMissed] fires briefly.
     */
    fun armContactToSend(fileUris: List<String>) {
        if (_awaitingBump.value || _awaitingContact.value || _currentJob.value != null) return
        armedUris = fileUris
        _awaitingContact.value = true
        _targetRssi.value = null
        _targetDeviceName.value = null

        discoveryRepository.startDiscovery()
        bumpWatcher = viewModelScope.launch {
            launch {
                discoveryRepository.observeNearbyDevices().collect { devices ->
                    latestNearby = devices
                    // Devices without RSSI rank lowest; an empty list gives null for both fields.
                    val strongest = devices.maxByOrNull { it.rssi ?: Int.MIN_VALUE }
                    _targetRssi.value = strongest?.rssi
                    _targetDeviceName.value = strongest?.name
                }
            }
            bumpDetector.bumps().collect {
                val closest = latestNearby.maxByOrNull { it.rssi ?: Int.MIN_VALUE }
                // A missing RSSI maps to Int.MIN_VALUE and so never passes the threshold.
                if (closest != null && (closest.rssi ?: Int.MIN_VALUE) >= RSSI_CONTACT_DBM) {
                    armedDevice = closest
                    _bumpTriggered.value = true
                    finishBump()
                } else {
                    _bumpMissed.value = true
                    // Reset runs as a child of the watcher and stops when the watcher is
                    // cancelled.
                    launch {
                        delay(BUMP_MISSED_RESET_MS)
                        _bumpMissed.value = false
                    }
                }
            }
        }
    }

    /** Manual override: send immediately using the strongest nearby receiver. */
    fun sendNow() {
        // In bump-to-send mode the armed device is sent to without any RSSI check.
        if (_awaitingContact.value) {
            // No bump yet; resolve the target from what's nearby right now.
            val closest = latestNearby.maxByOrNull { it.rssi ?: Int.MIN_VALUE } ?: return
            armedDevice = closest
        }
        finishBump()
    }

    private fun finishBump() {
        // Guard makes repeat calls no-ops. A second bump, or sendNow after a trigger, starts no
        // second transfer.
        if (!_awaitingBump.value && !_awaitingContact.value) return
        _awaitingBump.value = false
        _awaitingContact.value = false
        // The cancel below also stops a pending miss reset, so the miss is cleared here.
        _bumpMissed.value = false
        // This runs inside the watcher's own collector, so it cancels its caller too. The transfer
        // below is launched on viewModelScope rather than inside the watcher, so it survives the
        // cancel.
        bumpWatcher?.cancel()
        bumpWatcher = null
        // With no device the modes are still cleared but nothing is sent.
        val device = armedDevice ?: return
        val uris = armedUris
        viewModelScope.launch {
            transferRepository.sendFiles(device, uris).collect { job ->
                _currentJob.value = job
            }
        }
    }

    /** Clear the [bumpTriggered] one-shot after the screen consumes it. */
    fun consumeBumpTrigger() {
        // StateFlow drops an equal value, so a second true is not seen until this resets it.
        _bumpTriggered.value = false
    }

    fun cancelTransfer(jobId: String) {
        transferRepository.cancelTransfer(jobId)
    }

    override fun onCleared() {
        bumpWatcher?.cancel()
        super.onCleared()
    }

    companion object {
        // Minimum RSSI for the armed device to count as close enough at bump time.
        private const val RSSI_NEAR_DBM = -55
        // Stricter minimum RSSI for picking a receiver on a contact bump.
        private const val RSSI_CONTACT_DBM = -50
        private const val BUMP_MISSED_RESET_MS = 1800L
    }
}
