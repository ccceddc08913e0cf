/*
 * Holds the immutable snapshot that WifiDirectManager publishes, and its defaults describe a
 * disabled radio with no peers, no connection and no hosted group.
 */
package com.android.airlink.core.wifi

import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo

data class WifiDirectState(
    val isEnabled: Boolean = false,
    val peers: List<WifiP2pDevice> = emptyList(),
    val connectionInfo: WifiP2pInfo? = null,
    val groupOwnerAddress: String? = null,
    val isGroupOwner: Boolean = false,
    val isConnected: Boolean = false,
    val groupSsid: String? = null,
    val groupPassphrase: String? = null
)
