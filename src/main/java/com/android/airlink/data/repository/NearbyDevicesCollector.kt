/*
 * Turns each scanner emission into the list of nearby Devices, dropping any entry whose id equals
 * this device's own id and marking every remaining entry as BLE.
 */
package com.android.airlink.data.repository

import com.android.airlink.core.bluetooth.model.DiscoveredBluetoothDevice
import com.android.airlink.domain.model.ConnectionType
import com.android.airlink.domain.model.Device
import kotlinx.coroutines.flow.FlowCollector

class NearbyDevicesCollector(
    private val collector: FlowCollector<List<Device>>,
    private val myId: String
) : FlowCollector<List<DiscoveredBluetoothDevice>> {
    override suspend fun emit(value: List<DiscoveredBluetoothDevice>) {
        // Filtering before mapping keeps the scanner's list order. If every scanned entry is this
        // device, an empty list is still emitted, so observers see the list clear.
        val devices = value
            .filter { it.id != myId } // Filter out self
            .map { bleDevice ->
                Device(
                    id = bleDevice.id,
                    name = bleDevice.name,
                    model = bleDevice.model,
                    publicKeyBase64 = bleDevice.publicKeyBase64,
                    capabilities = bleDevice.capabilities,
                    protocolVersion = bleDevice.appVersion,
                    connectionType = ConnectionType.BLE,
                    macAddress = bleDevice.deviceAddress,
                    rssi = bleDevice.rssi
                )
            }
        collector.emit(devices)
    }
}
