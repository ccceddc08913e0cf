/*
 * Tracks the link to one peer device as a shared connection state plus the active device, both
 * held in StateFlows. connectToDevice marks a peer connected at once when it has an IP address and
 * Wi-Fi is up. Otherwise it asks WifiDirectManager for a P2P link and waits for the P2P state to
 * report connected. A collector started in init keeps the same state in step with later P2P
 * events, and disconnect tears down the group and resets both values.
 */
package com.android.airlink.data.repository

import com.android.airlink.core.logging.AirLinkLogger
import com.android.airlink.core.wifi.LocalWifiHelper
import com.android.airlink.core.wifi.WifiDirectManager
import com.android.airlink.domain.model.Device
import com.android.airlink.domain.repository.ConnectionRepository
import com.android.airlink.domain.repository.ConnectionState

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch

@Singleton
class ConnectionRepositoryImpl @Inject constructor(
    private val wifiDirectManager: WifiDirectManager,
    private val localWifiHelper: LocalWifiHelper
) : ConnectionRepository {

    companion object {
        private const val TAG = "ConnectionRepositoryImpl"
    }

    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    private val _activeDevice = MutableStateFlow<Device?>(null)
    /**
     * Nothing in this class cancels the scope, so the init collector runs for the instance's
     * lifetime; SupervisorJob keeps one failing child from cancelling the scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    init {
        scope.launch {
            // Only CONNECTING is promoted to CONNECTED; losing a P2P connection resets whatever
            // state is set and clears the active device. P2P updates with no connection before or
            // after (peers, enabled flag) leave a LAN link or a connect in progress alone.
            var wasConnected = false
            wifiDirectManager.state.collect { p2pState ->
                if (p2pState.isConnected) {
                    // compareAndSet leaves a state already moved on, such as SECURE_CONNECTED,
                    // untouched.
                    if (_connectionState.compareAndSet(ConnectionState.CONNECTING, ConnectionState.CONNECTED)) {
                        AirLinkLogger.i(TAG, "Wi-Fi Direct P2P Connected to GO: ${p2pState.groupOwnerAddress}")
                    }
                } else {
                    if (wasConnected && _connectionState.value != ConnectionState.DISCONNECTED) {
                        _connectionState.value = ConnectionState.DISCONNECTED
                        _activeDevice.value = null
                        AirLinkLogger.d(TAG, "Wi-Fi Direct P2P Disconnected")
                    }
                }
                wasConnected = p2pState.isConnected
            }
        }
    }

    override fun connectToDevice(device: Device): Flow<ConnectionState> = flow {
        _activeDevice.value = device
        _connectionState.value = ConnectionState.CONNECTING
        emit(ConnectionState.CONNECTING)

        // No socket is opened on this path; having both an IP and active Wi-Fi is enough to report
        // SECURE_CONNECTED.
        if (device.ipAddress != null && localWifiHelper.isWifiConnected()) {
            AirLinkLogger.i(TAG, "Attempting direct LAN connection to IP: ${device.ipAddress}")
            _connectionState.value = ConnectionState.SECURE_CONNECTED
            emit(ConnectionState.SECURE_CONNECTED)
        } else {
            AirLinkLogger.i(TAG, "No LAN path, initiating Wi-Fi Direct P2P connection to MAC: ${device.id}")
            wifiDirectManager.connect(device.id)
            
            // Wait for the first connected P2P state
            wifiDirectManager.state.filter { it.isConnected }.take(1).collect {
                // take(1) completes the flow after the first connected state. Before this runs,
                // the init collector may already have promoted CONNECTING to CONNECTED.
                _connectionState.value = ConnectionState.SECURE_CONNECTED
                emit(ConnectionState.SECURE_CONNECTED)
            }
        }
    }.catch { e ->
        AirLinkLogger.e(e, "Connection failed to device: ${device.name}")
        // A failure from connect or from the wait ends the flow with FAILED instead of throwing to
        // the collector.
        _connectionState.value = ConnectionState.FAILED
        emit(ConnectionState.FAILED)
    }

    override fun disconnect() {
        AirLinkLogger.d(TAG, "Disconnect requested")
        wifiDirectManager.removeGroup()
        // The state is reset without waiting for the group to go, so the later P2P disconnect
        // event finds DISCONNECTED and changes nothing.
        _connectionState.value = ConnectionState.DISCONNECTED
        _activeDevice.value = null
    }

    override fun getActiveConnection(): Flow<Device?> = _activeDevice.asStateFlow()
}
