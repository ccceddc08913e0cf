/*
 * Checks how BleScanner turns scan results, plus the metadata it then reads over GATT, into its
 * discoveredDevices list. The remote side is played by the peerAdvertises and scanSees helpers on
 * Robolectric's Bluetooth shadows. Field initialisers run for each test instance, so every test
 * gets a switched-on adapter and a scanner that is already scanning.
 */
package com.android.airlink

import com.android.airlink.core.bluetooth.BleAdvertiser
import com.android.airlink.core.bluetooth.BleScanner
import com.android.airlink.data.repository.NearbyDevicesFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The rules the nearby list rests on, driven through BleScanner and Robolectric's Bluetooth. */
@RunWith(RobolectricTestRunner::class)
class DiscoveryRulesTest {
    private val adapter = bluetoothOn()
    /**
     * startScanning must come first, because scanSees takes the single scan callback that the
     * scanner registered.
     */
    private val scanner = BleScanner(app).apply { startScanning() }
    private val peer = """{"id":"peer-1","name":"Pixel Peer","model":"Pixel 9"}"""

    @Test
    fun ownAdvertisementIsLeftOut() = runBlocking {
        adapter.peerAdvertises("00:11:22:33:44:01", """{"id":"self-id","name":"Me","model":"Mine"}""")
        adapter.peerAdvertises("00:11:22:33:44:02", peer)
        // NearbyDevicesFlow is given "self-id" as this device's id, so of the two advertisers only
        // peer-1 is left.
        assertEquals(listOf("peer-1"), NearbyDevicesFlow(scanner.discoveredDevices, "self-id").first().map { it.id })
    }

    @Test
    fun peerSeenAgainUpdatesItsEntry() {
        val device = adapter.peerAdvertises("00:11:22:33:44:02", peer)
        // A second scan result for a device already known updates its rssi in place (-50 from
        // peerAdvertises, then -40), and no second GATT connection is opened.
        adapter.scanSees(device, rssi = -40)
        assertEquals(-40, scanner.discoveredDevices.value.single().rssi)
        assertEquals(1, shadowOf(device).bluetoothGatts.size)

        // The same id seen from a new address replaces the entry rather than adding one, so the
        // list still holds a single device.
        adapter.peerAdvertises("00:11:22:33:44:03", peer)
        assertEquals("00:11:22:33:44:03", scanner.discoveredDevices.value.single().deviceAddress)
    }

    @Test
    fun badMetadataListsNothingAndClosesTheConnection() {
        // The metadata is cut-off JSON, so nothing may be listed and the GATT connection the
        // scanner opened must be closed.
        val device = adapter.peerAdvertises("00:11:22:33:44:02", "{\"id\":\"peer-1\",")
        assertEquals(emptyList<Any>(), scanner.discoveredDevices.value)
        assertTrue(shadowOf(shadowOf(device).bluetoothGatts.single()).isClosed)
    }

    @Test
    fun deviceWithNonLatinNameStillAdvertises() {
        // A Cyrillic device name must not stop the advertise request from being made.
        BleAdvertiser(app).startAdvertising("self-id", "Телефон Ивана", "Pixel 9", "a2V5", "P2P", 1)
        // Idling the main looper runs the posted advertising work, so the request count can be
        // read afterwards.
        ShadowLooper.idleMainLooper()
        assertEquals(1, shadowOf(adapter.bluetoothLeAdvertiser).advertisementRequestCount)
    }
}
