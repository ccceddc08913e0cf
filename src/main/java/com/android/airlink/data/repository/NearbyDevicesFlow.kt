/*
 * A cold flow: each collect collects the scanner's device-list flow and maps every list through a
 * NearbyDevicesCollector bound to the given own id.
 */
package com.android.airlink.data.repository

import com.android.airlink.core.bluetooth.model.DiscoveredBluetoothDevice
import com.android.airlink.domain.model.Device
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NearbyDevicesFlow(
    private val upstream: Flow<List<DiscoveredBluetoothDevice>>,
    private val myId: String
) : Flow<List<Device>> {
    override suspend fun collect(collector: FlowCollector<List<Device>>) {
        upstream.collect(NearbyDevicesCollector(collector, myId))
    }
}
