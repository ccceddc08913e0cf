/*
 * Runs the peripheral side of a BLE handshake. startAdvertising builds a JSON metadata blob and
 * opens a GATT server whose primary service holds three characteristics: readable metadata,
 * writable control, and a readable, notifiable connection-info characteristic. It then advertises
 * the service UUID with a shortened name. Clients write JSON connect requests to the control
 * characteristic; each one is parsed, its nonce is stored under the sender's BLE address, and it
 * is emitted on connectRequests. publishConnectionInfo later matches a nonce back to that address,
 * serves the hotspot JSON only to that device, and notifies it if it subscribed through the CCCD.
 * stopAdvertising clears all of this shared state.
 */
package com.android.airlink.core.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import com.android.airlink.core.logging.AirLinkLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.json.JSONObject

/**
 * BLE Advertiser and GATT Server.
 *
 * Advertises a known service UUID, manages a GATT Server containing the Metadata, Control,
 * and Connection-Info characteristics, and emits incoming Connection Requests.
 */
@Singleton
class BleAdvertiser @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * Null where the system has no Bluetooth service, so every later use goes through safe calls.
     */
    private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    private val bluetoothAdapter: BluetoothAdapter? = bluetoothManager?.adapter

    /**
     * advertiser, advertiseCallback and gattServer are set by startAdvertising and reset to null
     * by stopAdvertising.
     */
    private var advertiser: BluetoothLeAdvertiser? = null
    private var advertiseCallback: AdvertiseCallback? = null
    private var gattServer: BluetoothGattServer? = null

    /**
     * Becomes true only in onStartSuccess, so the early return in startAdvertising applies only
     * after the stack has confirmed advertising.
     */
    private var isAdvertising = false

    // Metadata JSON bytes
    @Volatile
    private var metadataBytes: ByteArray = ByteArray(0)
    
    // Connection Info JSON bytes
    @Volatile
    private var connectionInfoBytes: ByteArray = ByteArray(0)

    // BLE address of the requester the current connection info is meant for
    @Volatile
    private var connectionInfoAddress: String? = null

    // Nonce sent by each device in its latest connect request, keyed by BLE address
    private val requestNonces = ConcurrentHashMap<String, String>()

    // Devices that have written to the CCCD (Client Characteristic Configuration Descriptor) and enabled notifications
    private val subscribers = ConcurrentHashMap<String, BluetoothDevice>()

    /**
     * bleAddress comes from the GATT connection, not the payload; the other fields use optString,
     * so missing JSON keys become empty strings.
     */
    data class ConnectRequest(
        val senderId: String,
        val senderName: String,
        val bleAddress: String,
        val nonce: String
    )

    /**
     * The extra buffer lets tryEmit succeed without suspending while up to 8 requests wait for
     * slow collectors; past that, tryEmit returns false and the request is dropped.
     */
    private val _connectRequests = MutableSharedFlow<ConnectRequest>(extraBufferCapacity = 8)
    val connectRequests: SharedFlow<ConnectRequest> = _connectRequests.asSharedFlow()

    companion object {
        private const val TAG = "BleAdvertiser"
        
        // Also used as the key for the name bytes in the scan response's service data.
        val SERVICE_UUID: UUID = UUID.fromString("8f3d0001-cafe-4b35-86f1-ec46ffb088b9")
        val METADATA_CHAR_UUID: UUID = UUID.fromString("8f3d0002-cafe-4b35-86f1-ec46ffb088b9")
        val CONTROL_CHAR_UUID: UUID = UUID.fromString("8f3d0003-cafe-4b35-86f1-ec46ffb088b9")
        val CONNINFO_CHAR_UUID: UUID = UUID.fromString("8f3d0004-cafe-4b35-86f1-ec46ffb088b9")
        // The standard Client Characteristic Configuration descriptor UUID (0x2902 on the
        // Bluetooth base UUID).
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    private val gattServerCallback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice?, status: Int, newState: Int) {
            AirLinkLogger.d(TAG, "GATT connection state change: device=${device?.address}, status=$status, newState=$newState")
            // Only the subscription is dropped on disconnect; the stored nonce and connection info
            // remain until stopAdvertising or a new publish.
            if (newState == BluetoothProfile.STATE_DISCONNECTED && device != null) {
                subscribers.remove(device.address)
            }
        }

        override fun onCharacteristicReadRequest(
            device: BluetoothDevice?,
            requestId: Int,
            offset: Int,
            characteristic: BluetoothGattCharacteristic?
        ) {
            if (characteristic?.uuid == METADATA_CHAR_UUID) {
                // The volatile field is read once, so the offset check and the copy use the same
                // array even if it is replaced concurrently.
                val data = metadataBytes
                // Long reads arrive in chunks by offset. With 300 metadata bytes, offset 250
                // returns the last 50 bytes, offset 300 returns an empty success, and offset 301
                // gets GATT_INVALID_OFFSET.
                if (offset > data.size) {
                    gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null)
                    return
                }
                val sliced = data.copyOfRange(offset, data.size)
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, sliced)
            } else if (characteristic?.uuid == CONNINFO_CHAR_UUID) {
                val target = connectionInfoAddress
                // Only the device whose address was bound to the published nonce gets the real
                // bytes. Every other reader sees an empty value: offset 0 succeeds with zero bytes
                // and any positive offset fails.
                val data = if (device != null && target != null && device.address == target) {
                    connectionInfoBytes
                } else {
                    ByteArray(0)
                }
                if (offset > data.size) {
                    gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null)
                    return
                }
                val sliced = data.copyOfRange(offset, data.size)
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, sliced)
            } else {
                // Reads of the control characteristic, or of anything unknown, are answered with
                // GATT_FAILURE.
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, null)
            }
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice?,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic?,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?
        ) {
            // The payload is handled as one whole write; offset and preparedWrite are not used to
            // reassemble it. handleConnectRequest catches its own errors, so the response status
            // does not depend on whether the JSON parsed.
            if (characteristic?.uuid == CONTROL_CHAR_UUID && value != null && device != null) {
                handleConnectRequest(device, value)
                if (responseNeeded) {
                    gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)
                }
            } else {
                if (responseNeeded) {
                    gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, null)
                }
            }
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice?,
            requestId: Int,
            descriptor: BluetoothGattDescriptor?,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?
        ) {
            if (descriptor?.uuid == CCCD_UUID && device != null) {
                // Any nonzero first byte counts as enabled, which covers both 0x01 (notify) and
                // 0x02 (indicate); an empty or null value disables.
                val enabled = value != null && value.isNotEmpty() && value[0] != 0.toByte()
                if (enabled) {
                    subscribers[device.address] = device
                } else {
                    subscribers.remove(device.address)
                }
                AirLinkLogger.d(TAG, "Conn-info notifications ${if (enabled) "enabled" else "disabled"} for ${device.address}")
            }
            // Writes to any other descriptor are still acknowledged with success but otherwise
            // ignored.
            if (responseNeeded) {
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)
            }
        }
    }

    /**
     * Starts advertising and serving the GATT Server.
     */
    fun startAdvertising(
        deviceId: String,
        deviceName: String,
        deviceModel: String,
        publicKeyBase64: String,
        capabilities: String,
        appVersion: Int
    ): Boolean {
        // A second call while advertising reports success without rebuilding the metadata or the
        // server.
        if (isAdvertising) {
            return true
        }

        val adapter = bluetoothAdapter
        // Both failure exits return before any state is built, leaving nothing for stopAdvertising
        // to undo.
        if (adapter == null || !adapter.isEnabled) {
            AirLinkLogger.w(TAG, "Bluetooth is disabled or not supported")
            return false
        }

        advertiser = adapter.bluetoothLeAdvertiser
        if (advertiser == null) {
            AirLinkLogger.w(TAG, "BLE Advertising not supported on this device")
            return false
        }

        // 0. Prepare Metadata
        val metaJson = JSONObject().apply {
            // Rebuilt on every start, so clients always read the values passed to the most recent
            // successful call.
            put("id", deviceId)
            put("name", deviceName)
            put("model", deviceModel)
            put("publicKey", publicKeyBase64)
            put("capabilities", capabilities)
            put("version", appVersion)
        }.toString()
        metadataBytes = metaJson.toByteArray(Charsets.UTF_8)

        // 1. Setup GATT Server with Metadata, Control, and Connection Info characteristics
        gattServer = bluetoothManager?.openGattServer(context, gattServerCallback)
        // If openGattServer returned null, addService below is skipped by the safe call while
        // advertising still proceeds.
        val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        
        val metaChar = BluetoothGattCharacteristic(
            METADATA_CHAR_UUID,
            BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ
        )
        service.addCharacteristic(metaChar)

        val controlChar = BluetoothGattCharacteristic(
            CONTROL_CHAR_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        )
        service.addCharacteristic(controlChar)

        val connInfoChar = BluetoothGattCharacteristic(
            CONNINFO_CHAR_UUID,
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ
        )
        // The writable CCCD lets clients subscribe to connection-info notifications; its writes
        // are handled in onDescriptorWriteRequest.
        val cccd = BluetoothGattDescriptor(
            CCCD_UUID,
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE
        )
        connInfoChar.addDescriptor(cccd)
        service.addCharacteristic(connInfoChar)

        gattServer?.addService(service)

        // 2. Setup Advertiser
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setConnectable(true)
            .setTimeout(0)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .build()

        // The name is first clipped to 8 characters, then trimmed until its UTF-8 encoding is at
        // most 8 bytes. For example, "Телефон1" is 15 bytes and drops to "Теле" (8 bytes).
        var truncatedName = if (deviceName.length > 8) deviceName.substring(0, 8) else deviceName
        // 8 bytes, not characters: non-Latin names would overflow the 31-byte scan response.
        while (truncatedName.toByteArray(Charsets.UTF_8).size > 8) truncatedName = truncatedName.dropLast(1)

        // The primary packet carries only the 128-bit service UUID; the name and TX power are left
        // out to stay within the 31-byte limit.
        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .setIncludeTxPowerLevel(false)
            .addServiceUuid(ParcelUuid(SERVICE_UUID))
            .build()

        // The scan response holds the 16-byte UUID plus up to 8 name bytes as service data, which
        // scanners can read without connecting.
        val scanResponse = AdvertiseData.Builder()
            .addServiceData(ParcelUuid(SERVICE_UUID), truncatedName.toByteArray(Charsets.UTF_8))
            .build()

        // Kept in a field so stopAdvertising can pass the same instance to the stack; a failed
        // start tears down the GATT server opened above.
        advertiseCallback = object : AdvertiseCallback() {
            override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
                AirLinkLogger.i(TAG, "BLE advertising started successfully")
                isAdvertising = true
            }

            override fun onStartFailure(errorCode: Int) {
                AirLinkLogger.e(TAG, "BLE advertising failed with error code: $errorCode")
                isAdvertising = false
                stopAdvertising()
            }
        }

        advertiser?.startAdvertising(settings, data, scanResponse, advertiseCallback)
        // True means the start was requested. The real outcome arrives later in the callback,
        // which may still fail and stop everything.
        return true
    }

    /**
     * Any non-JSON payload throws inside the try, so the request is logged and dropped, and its
     * nonce is not stored.
     */
    private fun handleConnectRequest(device: BluetoothDevice, value: ByteArray) {
        try {
            val str = String(value, Charsets.UTF_8)
            val json = JSONObject(str)
            val request = ConnectRequest(
                senderId = json.optString("id"),
                senderName = json.optString("name"),
                bleAddress = device.address,
                nonce = json.optString("nonce")
            )
            // Stored before emitting so that publishConnectionInfo can map the nonce back to this
            // address. A later request from the same address overwrites its earlier nonce.
            requestNonces[device.address] = request.nonce
            AirLinkLogger.i(TAG, "Incoming connect request from ${request.senderName} (${request.bleAddress})")
            _connectRequests.tryEmit(request)
        } catch (e: Exception) {
            AirLinkLogger.e(TAG, "Failed to parse connect request", e)
        }
    }

    /**
     * Clears the current published connection info.
     */
    fun clearConnectionInfo() {
        // With the address cleared, every read of connection info returns an empty value.
        connectionInfoBytes = ByteArray(0)
        connectionInfoAddress = null
    }

    /**
     * Publishes the Wi-Fi hotspot info into the Connection Info characteristic and 
     * pushes a Notification to all currently subscribed GATT clients.
     */
    fun publishConnectionInfo(ssid: String, passphrase: String, host: String, port: Int, nonce: String) {
        val connJson = JSONObject().apply {
            put("ssid", ssid)
            put("passphrase", passphrase)
            put("host", host)
            put("port", port)
            put("nonce", nonce)
        }.toString()
        // If no stored request carries this nonce, target is null: the bytes are kept but every
        // reader gets empty data and no one is notified. If several addresses share the nonce,
        // whichever the map iterates first wins.
        val target = requestNonces.entries.firstOrNull { it.value == nonce }?.key
        connectionInfoAddress = target
        connectionInfoBytes = connJson.toByteArray(Charsets.UTF_8)

        // The new info is stored before these checks, so reads reflect it even when notification
        // is skipped.
        val server = gattServer ?: return
        val service = server.getService(SERVICE_UUID) ?: return
        val connInfoChar = service.getCharacteristic(CONNINFO_CHAR_UUID) ?: return

        // Notify the subscribed requester (GATT client that wrote to CCCD and sent the matching nonce)
        var notified = 0
        for (device in subscribers.values) {
            // Only the subscribed device matching the nonce is notified, and the false flag sends
            // a notification rather than an indication.
            if (target == null || device.address != target) continue
            notified++
            try {
                // On API 33 and later the value is passed in the call; older versions must set it
                // on the characteristic first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    server.notifyCharacteristicChanged(device, connInfoChar, false, connectionInfoBytes)
                } else {
                    @Suppress("DEPRECATION")
                    connInfoChar.value = connectionInfoBytes
                    server.notifyCharacteristicChanged(device, connInfoChar, false)
                }
            } catch (e: Exception) {
                AirLinkLogger.w(TAG, "Failed to notify ${device.address}: ${e.message}")
            }
        }
        AirLinkLogger.i(TAG, "Published connection info to $notified subscriber(s)")
    }

    /**
     * Stops advertising and closes the GATT Server.
     */
    fun stopAdvertising() {
        try {
            // Errors from the stack are logged and teardown continues, so the server is still
            // closed.
            advertiser?.stopAdvertising(advertiseCallback)
        } catch (e: Exception) {
            AirLinkLogger.w(TAG, "Error stopping BLE advertiser: ${e.message}")
        }
        advertiseCallback = null
        isAdvertising = false
        
        // Drop subscribers and the published connection info
        subscribers.clear()
        // Clearing the nonces means requests received before the stop can no longer be matched by
        // publishConnectionInfo.
        requestNonces.clear()
        connectionInfoBytes = ByteArray(0)
        connectionInfoAddress = null

        try {
            // Services are removed before closing. Nulling the field means the next
            // startAdvertising opens a fresh server.
            gattServer?.clearServices()
            gattServer?.close()
        } catch (e: Exception) {
            AirLinkLogger.w(TAG, "Error closing GATT Server: ${e.message}")
        }
        gattServer = null
        AirLinkLogger.i(TAG, "BLE Advertising and GATT Server stopped")
    }
}
