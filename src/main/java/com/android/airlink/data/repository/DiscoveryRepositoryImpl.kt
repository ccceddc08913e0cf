/*
 * Bridges the discovery domain interface to BLE. Scanning is started and stopped on the scanner,
 * and advertising on the advertiser. Nearby results come from the scanner's discovered-device
 * flow, mapped into Device objects with this device's own id removed. The start and stop calls
 * only pass through, so pairing them is left to callers.
 */
package com.android.airlink.data.repository

import com.android.airlink.core.bluetooth.BleAdvertiser
import com.android.airlink.core.bluetooth.BleScanner
import com.android.airlink.core.storage.prefs.EncryptedPrefs
import com.android.airlink.domain.model.Device
import com.android.airlink.domain.repository.DiscoveryRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow

@Singleton
class DiscoveryRepositoryImpl @Inject constructor(
    private val bleScanner: BleScanner,
    private val bleAdvertiser: BleAdvertiser,
    private val encryptedPrefs: EncryptedPrefs
) : DiscoveryRepository {

    override fun startDiscovery() {
        bleScanner.startScanning()
    }

    override fun stopDiscovery() {
        bleScanner.stopScanning()
    }

    override fun observeNearbyDevices(): Flow<List<Device>> {
        // This id is read once per call, so the returned flow filters against the id stored at
        // this moment and not one saved later.
        val myId = encryptedPrefs.getDeviceId()

        return NearbyDevicesFlow(
            bleScanner.discoveredDevices,
            myId
        )
    }

    override fun startBroadcasting(
        deviceId: String,
        deviceName: String,
        deviceModel: String,
        publicKeyBase64: String
    ) {
        bleAdvertiser.startAdvertising(
            deviceId = deviceId,
            deviceName = deviceName,
            deviceModel = deviceModel,
            publicKeyBase64 = publicKeyBase64,
            capabilities = "P2P,ENC,WIFI_DIRECT,LAN",
            appVersion = 1
        )
    }

    override fun stopBroadcasting() {
        bleAdvertiser.stopAdvertising()
    }
}
