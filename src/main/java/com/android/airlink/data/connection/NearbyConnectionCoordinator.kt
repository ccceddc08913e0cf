package com.android.airlink.data.connection

import android.net.Network
import com.android.airlink.core.bluetooth.BleAdvertiser
import com.android.airlink.core.bluetooth.BleSignalClient
import com.android.airlink.core.logging.AirLinkLogger
import com.android.airlink.core.wifi.WifiDirectManager
import com.android.airlink.core.wifi.WifiStationConnector
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Automates Wi-Fi Direct (P2P) connection setup over BLE signaling. Listens for incoming
 * connection requests from senders, hosts the group, and publishes credentials.
 */
@Singleton
class NearbyConnectionCoordinator @Inject constructor(
    private val bleAdvertiser: BleAdvertiser,
    private val bleSignalClient: BleSignalClient,
    private val wifiDirectManager: WifiDirectManager,
    private val wifiStationConnector: WifiStationConnector
) {
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    init {
        // Receiver role: automatically host a Wi-Fi Direct group when a sender requests one.
        scope.launch {
            bleAdvertiser.connectRequests.collect { request ->
                AirLinkLogger.i(TAG, "Hosting group for incoming sender ${request.senderName}")
                hostGroupAndPublish(request.nonce)
            }
        }
    }

    private suspend fun hostGroupAndPublish(nonce: String) {
        bleAdvertiser.clearConnectionInfo()

        wifiDirectManager.createGroup()
        val ready = withTimeoutOrNull(GROUP_READY_TIMEOUT_MS) {
            wifiDirectManager.state
                .filter { !it.groupSsid.isNullOrEmpty() && !it.groupPassphrase.isNullOrEmpty() }
                .first()
        }
        if (ready == null) {
            AirLinkLogger.e(TAG, "Timed out waiting for Wi-Fi Direct group to form")
            return
        }

        bleAdvertiser.publishConnectionInfo(
            ssid = ready.groupSsid!!,
            passphrase = ready.groupPassphrase!!,
            host = GROUP_OWNER_HOST,
            port = PORT,
            nonce = nonce
        )
    }

    /**
     * Sender role: join the peer's Wi-Fi Direct group using credentials fetched over BLE.
     * Removes any group this device is hosting first.
     * Returns the [OutgoingConnection] on success, or null if the peer has no BLE address,
     * or if either the BLE credential fetch or the network join fails.
     */
    suspend fun establishOutgoing(
        bleAddress: String?,
        myId: String,
        myName: String
    ): OutgoingConnection? {
        if (bleAddress.isNullOrEmpty()) {
            AirLinkLogger.e(TAG, "Cannot establish connection: peer has no BLE address")
            return null
        }

        wifiDirectManager.removeGroup()
        delay(800)

        // Request credentials over BLE
        val creds = bleSignalClient.requestGroup(
            bleAddress = bleAddress,
            myId = myId,
            myName = myName
        )
        if (creds == null) {
            AirLinkLogger.e(TAG, "Peer did not provide Wi-Fi Direct group credentials")
            return null
        }

        // Join the peer's Wi-Fi Direct group.
        val network = wifiStationConnector.join(creds.ssid, creds.passphrase)
        if (network == null) {
            AirLinkLogger.e(TAG, "Failed to join peer's Wi-Fi Direct group")
            return null
        }

        return OutgoingConnection(network, creds.host, creds.port)
    }

    fun releaseOutgoing() {
        wifiStationConnector.release()
    }

    fun tearDownHostedGroup() {
        wifiDirectManager.removeGroup()
    }

    data class OutgoingConnection(
        val network: Network,
        val host: String,
        val port: Int
    )

    companion object {
        private const val TAG = "NearbyConnCoordinator"
        const val PORT = 8888
        private val GROUP_OWNER_HOST = System.getProperty("airlink.host", "192.168.49.1")
        private const val GROUP_READY_TIMEOUT_MS = 20000L
    }
}
