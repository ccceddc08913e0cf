/*
 * Checks that a LAN connection survives a Wi-Fi P2P state broadcast that carries no group. The
 * test marks the active network as Wi-Fi, builds ConnectionRepositoryImpl on a registered
 * WifiDirectManager and a LocalWifiHelper, and connects to a loopback peer. It then sends a
 * P2P-enabled broadcast and drains the main looper so WifiDirectManager.state updates. Last, it
 * checks that the repository still reports the LAN peer as the active connection.
 */
package com.android.airlink.data.repository

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import com.android.airlink.core.wifi.LocalWifiHelper
import com.android.airlink.core.wifi.WifiDirectManager
import com.android.airlink.domain.model.ConnectionType
import com.android.airlink.domain.model.Device
import com.android.airlink.domain.repository.ConnectionState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ConnectionRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aP2pUpdateWithoutAGroupLeavesALanLinkUp() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Gives the active network Wi-Fi transport, so LocalWifiHelper sees the device as on a
        // Wi-Fi network.
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        // The receiver must be registered before the broadcast below, or the P2P state would never
        // change.
        val p2p = WifiDirectManager(app).apply { registerReceiver() }
        val repository = ConnectionRepositoryImpl(p2p, LocalWifiHelper(app))
        // The ipAddress is loopback, so connectToDevice takes the LAN path rather than Wi-Fi
        // Direct.
        val lanPeer = Device("lan-peer", "Den Tablet", "T1", "", "", 1, ConnectionType.BLE, ipAddress = "127.0.0.1")

        // last() waits for the connect flow to finish, so the link is fully up before the P2P
        // update arrives.
        assertEquals(ConnectionState.SECURE_CONNECTED, runBlocking { repository.connectToDevice(lanPeer).last() })
        app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED))
        // Robolectric queues broadcasts on the main looper; idling delivers this one before the
        // state is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(p2p.state.value.isEnabled)
        // The repository follows P2P state on a thread of its own; give it time to act on the update.
        Thread.sleep(500)
        // The active connection must still be the LAN peer after the update.
        assertEquals(lanPeer, runBlocking { repository.getActiveConnection().first() })
    }
}
