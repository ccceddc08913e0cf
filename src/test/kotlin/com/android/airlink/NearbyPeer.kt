package com.android.airlink

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.net.ConnectivityManager
import com.android.airlink.core.bluetooth.BleAdvertiser
import java.util.UUID
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowNetwork

/**
 * The peer's radio side, played on Robolectric's Bluetooth and connectivity shadows: it answers
 * each GATT connection the app opens to it as BleAdvertiser would, and lets the app join its group.
 * Its socket side is whatever listens on the port it hands out.
 */
class NearbyPeer(private val waitFor: (() -> Boolean) -> Unit) {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    val device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
    private var served = 0

    init {
        shadowOf(adapter).setEnabled(true) // this phone's Bluetooth is on
    }

    private fun serve(vararg chars: BluetoothGattCharacteristic): ShadowBluetoothGatt {
        waitFor { shadowOf(device).bluetoothGatts.size > served }
        val gatt = shadowOf(shadowOf(device).bluetoothGatts[served++])
        gatt.addDiscoverableService(BluetoothGattService(BleAdvertiser.SERVICE_UUID, 0).apply { chars.forEach(::addCharacteristic) })
        gatt.notifyConnection(device.address)
        return gatt
    }

    private fun readable(uuid: UUID, value: String) =
        BluetoothGattCharacteristic(uuid, PROPERTY_READ, PERMISSION_READ).apply { setValue(value) }

    /** Turns up in the app's scan and serves its metadata. */
    fun advertise() {
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        waitFor { scanner.scanCallbacks.isNotEmpty() }
        scanner.scanCallbacks.first().onScanResult(1, ScanResult(device, null, -40, 0))
        val meta = readable(BleAdvertiser.METADATA_CHAR_UUID, """{"id":"peer-1","name":"Pixel Peer","model":"P9"}""")
        serve(meta).readIncomingCharacteristic(meta)
    }

    /** Answers a connect request with group credentials for [port], then lets the join succeed. */
    fun hostGroup(port: Int = 8888) {
        val info = readable(BleAdvertiser.CONNINFO_CHAR_UUID, "")
        val gatt = serve(BluetoothGattCharacteristic(BleAdvertiser.CONTROL_CHAR_UUID, PROPERTY_WRITE, PERMISSION_WRITE), info)
        val nonce = JSONObject(String(gatt.latestWrittenBytes)).getString("nonce")
        info.setValue("""{"ssid":"DIRECT-ab-Peer","passphrase":"secret123","host":"${System.getProperty("airlink.host")}","port":$port,"nonce":"$nonce"}""")
        gatt.readIncomingCharacteristic(info)
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        waitFor { cm.networkCallbacks.isNotEmpty() }
        cm.networkCallbacks.first().onAvailable(ShadowNetwork.newInstance(7))
    }
}
