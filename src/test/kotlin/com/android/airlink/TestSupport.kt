package com.android.airlink

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.android.airlink.core.bluetooth.BleAdvertiser
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf

val app: Application get() = ApplicationProvider.getApplicationContext()

/** The phone's Bluetooth adapter, switched on, with the Bluetooth permissions granted. */
fun bluetoothOn(): BluetoothAdapter {
    shadowOf(app).grantPermissions(
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
    )
    return app.getSystemService(BluetoothManager::class.java)!!.adapter.also { shadowOf(it).setEnabled(true) }
}

/** Starts MainActivity past onboarding, as device "self-id" named "My Phone", so it opens on discovery. */
fun ComposeTestRule.startOnDiscovery(): ActivityScenario<MainActivity> {
    app.getSharedPreferences("airlink_prefs", 0).edit().putBoolean("onboarding_completed", true)
        .putString("device_id", "self-id").putString("device_name", "My Phone").commit()
    return ActivityScenario.launch(MainActivity::class.java).also { waitForIdle() }
}

/**
 * Answers the file picker the app opened with one file. The transfer screen this leads to animates
 * every frame and so never lets Compose idle: from here the test clock is advanced by hand.
 */
fun ComposeTestRule.pickFile(scenario: ActivityScenario<MainActivity>) {
    mainClock.autoAdvance = false
    scenario.onActivity {
        val picker = shadowOf(it).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        shadowOf(it).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/photo.jpg")))
    }
    mainClock.advanceTimeBy(2_000)
}

/** Waits, moving the clock by hand: the transfer screen animates every frame, so it never idles. */
fun ComposeTestRule.until(condition: () -> Boolean) = waitUntil(10_000) {
    mainClock.advanceTimeBy(100)
    waitForIdle()
    condition()
}

fun ComposeTestRule.shown(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

/** Hands the scan BleScanner registered a result for [device], as if it were advertising nearby. */
@Suppress("DEPRECATION")
fun BluetoothAdapter.scanSees(device: BluetoothDevice, rssi: Int = -50) =
    shadowOf(bluetoothLeScanner).scanCallbacks.single()
        .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, rssi, 0L))

/** A peer at [address] advertises, then serves [metadata] over the GATT connection BleScanner opens. */
@Suppress("DEPRECATION")
fun BluetoothAdapter.peerAdvertises(address: String, metadata: String): BluetoothDevice {
    val device = getRemoteDevice(address)
    scanSees(device)
    val gatt = shadowOf(shadowOf(device).bluetoothGatts.last())
    val service = BluetoothGattService(BleAdvertiser.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    val characteristic = BluetoothGattCharacteristic(
        BleAdvertiser.METADATA_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ,
    )
    service.addCharacteristic(characteristic)
    gatt.addDiscoverableService(service)
    gatt.notifyConnection(address)
    characteristic.value = metadata.toByteArray()
    gatt.readIncomingCharacteristic(characteristic)
    return device
}
