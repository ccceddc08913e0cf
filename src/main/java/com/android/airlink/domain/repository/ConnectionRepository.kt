/*
 * Declares connection operations: a per-device state stream, a disconnect call, and an observable
 * active peer.
 */
package com.android.airlink.domain.repository

import com.android.airlink.domain.model.Device
import kotlinx.coroutines.flow.Flow

interface ConnectionRepository {
    fun connectToDevice(device: Device): Flow<ConnectionState>
    fun disconnect()
    fun getActiveConnection(): Flow<Device?>
}
