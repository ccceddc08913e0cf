/*
 * Finds nearby peers over Bluetooth LE and publishes them as a StateFlow list. Scan results
 * filtered by the shared service UUID go through handleResult, which either refreshes a listed
 * device or starts readMetadata for an unseen address. readMetadata opens a GATT connection,
 * discovers services, reads the metadata characteristic and passes the bytes to parseMetadata. The
 * list, the set of in-flight reads and the scanning flag are shared between the scan callback and
 * the GATT callbacks. No results arrive until startScanning succeeds, and stopScanning acts only
 * while a scan is running.
 */
package com.android.airlink.core.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import com.android.airlink.core.bluetooth.model.DiscoveredBluetoothDevice
import com.android.airlink.core.logging.AirLinkLogger
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * Scans for peers advertising [BleAdvertiser.SERVICE_UUID]. A new peer is listed once its
 * metadata characteristic has been read over GATT; later scan results only refresh its signal.
 */
@SuppressLint("MissingPermission")
class BleScanner(private val context: Context) {
    /**
     * Null when the system has no Bluetooth manager; every use goes through a safe call.
     */
    private val adapter: BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    private val _discoveredDevices = MutableStateFlow<List<DiscoveredBluetoothDevice>>(emptyList())
    val discoveredDevices: StateFlow<List<DiscoveredBluetoothDevice>> = _discoveredDevices.asStateFlow()

    // Addresses whose metadata read is in flight, so repeated scan results open one GATT each.
    private val pendingReads = ConcurrentHashMap.newKeySet<String>()
    /**
     * Guards against a double start or a stop without a start; both stopScanning and onScanFailed
     * clear it, so a later start can try again.
     */
    private var isScanning = false

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) = handleResult(result)

        override fun onBatchScanResults(results: MutableList<ScanResult>) = results.forEach(::handleResult)

        override fun onScanFailed(errorCode: Int) {
            AirLinkLogger.e(TAG, "BLE scan failed with error code: $errorCode")
            isScanning = false
        }
    }

    fun startScanning() {
        if (isScanning) return
        // Returns without scanning when there is no adapter, when Bluetooth is off, or when the
        // adapter has no LE scanner.
        val scanner = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
        if (scanner == null) {
            AirLinkLogger.w(TAG, "Bluetooth is disabled or BLE scanning not supported")
            return
        }
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(BleAdvertiser.SERVICE_UUID)).build()
        // Low-latency mode spends more battery for faster discovery.
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // If startScan throws SecurityException the flag stays false, so the next call tries
        // again.
        try {
            scanner.startScan(listOf(filter), settings, scanCallback)
            isScanning = true
            AirLinkLogger.i(TAG, "BLE scan started")
        } catch (e: SecurityException) {
            AirLinkLogger.e(TAG, "Missing permission for BLE scan", e)
        }
    }

    fun stopScanning() {
        if (!isScanning) return
        // The flag is cleared before stopScan, so the scanner counts as stopped even if stopping
        // throws.
        isScanning = false
        try {
            adapter?.bluetoothLeScanner?.stopScan(scanCallback)
        } catch (e: Exception) {
            AirLinkLogger.w(TAG, "Error stopping BLE scan: ${e.message}")
        }
        AirLinkLogger.i(TAG, "BLE scan stopped")
    }

    /**
     * Devices are matched by address: a listed device gets only the new RSSI and timestamp. An
     * unlisted address starts at most one read, because pendingReads.add returns false while a
     * read for it is in flight. When a read yields no device, the address leaves pendingReads on
     * disconnect, so a later scan result retries.
     */
    private fun handleResult(result: ScanResult) {
        val address = result.device.address
        var known = false
        _discoveredDevices.update { list ->
            list.map {
                if (it.deviceAddress != address) return@map it
                known = true
                it.copy(rssi = result.rssi, lastSeen = System.currentTimeMillis())
            }
        }
        if (!known && pendingReads.add(address)) readMetadata(result.device, result.rssi)
    }

    private fun readMetadata(device: BluetoothDevice, rssi: Int) {
        val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                // A connection leads to service discovery; any disconnect, including the one that
                // each later step ends with, releases the address and closes the GATT handle.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices()
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    pendingReads.remove(device.address)
                    gatt.close()
                }
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                val metadata = gatt.getService(BleAdvertiser.SERVICE_UUID)
                    ?.getCharacteristic(BleAdvertiser.METADATA_CHAR_UUID)
                // Disconnects when discovery failed or when the peer lacks the service or the
                // metadata characteristic.
                if (status != BluetoothGatt.GATT_SUCCESS || metadata == null) {
                    AirLinkLogger.w(TAG, "No AirLink metadata on ${device.address}")
                    gatt.disconnect()
                    return
                }
                gatt.readCharacteristic(metadata)
            }

            // Older platform callback: it forwards to the newer overload and treats a null value
            // as empty bytes, which parseMetadata then rejects as invalid JSON.
            @Deprecated("Deprecated in API 33")
            @Suppress("DEPRECATION")
            override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
                onCharacteristicRead(gatt, characteristic, characteristic.value ?: ByteArray(0), status)

            override fun onCharacteristicRead(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                value: ByteArray,
                status: Int,
            ) {
                if (characteristic.uuid != BleAdvertiser.METADATA_CHAR_UUID) return
                // Uses the RSSI captured from the scan result that started this read, not a fresh
                // reading.
                val peer = if (status == BluetoothGatt.GATT_SUCCESS) parseMetadata(value, device.address, rssi) else null
                if (peer != null) {
                    // A peer that reappears under a new address replaces its old entry.
                    _discoveredDevices.update { list -> list.filter { it.id != peer.id } + peer }
                    AirLinkLogger.i(TAG, "Discovered ${peer.name} (${peer.deviceAddress})")
                }
                gatt.disconnect()
            }
        }
        // autoConnect is false, so this is a direct LE connection. A null handle means no callback
        // will follow, so the address is released here.
        if (device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE) == null) {
            pendingReads.remove(device.address)
        }
    }

    /** Builds a device from the metadata JSON BleAdvertiser serves; null if it is not valid. */
    internal fun parseMetadata(value: ByteArray, address: String, rssi: Int): DiscoveredBluetoothDevice? =
        try {
            // id and name are required: getString throws when either is missing, and the catch
            // returns null. model, publicKey and capabilities default to empty strings and version
            // defaults to 1, so JSON with only id and name gives a device with appVersion 1.
            val json = JSONObject(String(value, Charsets.UTF_8))
            DiscoveredBluetoothDevice(
                id = json.getString("id"),
                name = json.getString("name"),
                model = json.optString("model"),
                publicKeyBase64 = json.optString("publicKey"),
                capabilities = json.optString("capabilities"),
                appVersion = json.optInt("version", 1),
                deviceAddress = address,
                rssi = rssi
            )
        } catch (e: Exception) {
            AirLinkLogger.w(TAG, "Invalid metadata from $address: ${e.message}")
            null
        }

    companion object {
        private const val TAG = "BleScanner"
    }
}
