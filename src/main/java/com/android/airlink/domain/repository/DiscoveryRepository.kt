/*
 * Declares discovery as a nearby-device list stream, with separate start and stop pairs for
 * advertising this device and scanning for peers.
 */
package com.android.airlink.domain.repository

import com.android.airlink.domain.model.Device
import kotlinx.coroutines.flow.Flow

interface DiscoveryRepository {
    fun observeNearbyDevices(): Flow<List<Device>>
    fun startBroadcasting(deviceId: String, deviceName: String, deviceModel: String, publicKeyBase64: String)
    fun stopBroadcasting()
    fun startDiscovery()
    fun stopDiscovery()
}
