/*
 * Wraps the platform Wi-Fi P2P service as an app-wide singleton that publishes one immutable
 * WifiDirectState through a StateFlow. Public calls for discovery, connecting, and creating or
 * removing a group send asynchronous requests. Their listeners mostly just log, but group creation
 * and removal also change the state. Most state changes come from the broadcast receiver, whose
 * peer and connection broadcasts trigger follow-up queries whose results are copied into the
 * state. Each call that talks to the service returns early when the channel is null, which happens
 * when the device has no P2P service.
 */
package com.android.airlink.core.wifi

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pManager
import com.android.airlink.core.logging.AirLinkLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@Singleton
class WifiDirectManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * Null when the system has no Wi-Fi P2P service, so every later call goes through manager?. or
     * the channel check.
     */
    private val manager: WifiP2pManager? = context.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
    /**
     * Changed only through update with copy, so each callback replaces just its own fields without
     * losing concurrent changes to others.
     */
    private val _state = MutableStateFlow(WifiDirectState())
    val state: StateFlow<WifiDirectState> = _state.asStateFlow()

    /**
     * Initialized once at construction and never recreated, and it stays null when manager is
     * null.
     */
    private var channel: WifiP2pManager.Channel? = null
    private var receiver: BroadcastReceiver? = null
    /**
     * Prevents registering twice, which would deliver each broadcast twice, and unregistering a
     * receiver that was never registered.
     */
    private var isReceiverRegistered = false

    init {
        manager?.let {
            // The main looper makes the P2P listener callbacks below run on the main thread, and
            // the null channel listener means a lost framework channel is not reported here.
            channel = it.initialize(context, context.mainLooper, null)
        }
    }

    /**
     * Registers the BroadcastReceiver.
     */
    fun registerReceiver() {
        if (isReceiverRegistered) return
        val intentFilter = IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
        }
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.action) {
                    WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                        // A missing extra defaults to disabled, so isEnabled becomes true only
                        // when the broadcast explicitly reports enabled.
                        val state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED)
                        val enabled = state == WifiP2pManager.WIFI_P2P_STATE_ENABLED
                        _state.update { it.copy(isEnabled = enabled) }
                        AirLinkLogger.d(TAG, "Wi-Fi Direct State Changed: enabled=$enabled")
                    }
                    WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> {
                        // The peers broadcast is treated only as a signal, and the actual list is
                        // fetched by a separate query.
                        requestPeers()
                    }
                    WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                        requestConnectionInfo()
                    }
                    WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION -> {
                        // Nothing to update for this device's own changes
                    }
                }
            }
        }
        // Registered on the application context, so it keeps receiving until unregisterReceiver is
        // called, not just while one screen is shown.
        context.registerReceiver(receiver, intentFilter)
        isReceiverRegistered = true
        AirLinkLogger.i(TAG, "Wi-Fi Direct BroadcastReceiver registered")
    }

    /**
     * Unregisters the BroadcastReceiver.
     */
    fun unregisterReceiver() {
        if (!isReceiverRegistered) return
        try {
            // A failure here, such as the receiver already being gone, is only logged, and the
            // flags below are reset anyway so a later registerReceiver can start fresh.
            context.unregisterReceiver(receiver)
        } catch (e: Exception) {
            AirLinkLogger.w(TAG, "Error unregistering receiver: ${e.message}")
        }
        receiver = null
        isReceiverRegistered = false
        AirLinkLogger.i(TAG, "Wi-Fi Direct BroadcastReceiver unregistered")
    }

    /**
     * Starts peer discovery.
     */
    @SuppressLint("MissingPermission")
    fun startPeerDiscovery() {
        // Discovery results arrive only as broadcasts, so the receiver is registered first, and
        // repeated calls are harmless because of the flag.
        registerReceiver()
        val ch = channel ?: return
        manager?.discoverPeers(ch, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                AirLinkLogger.i(TAG, "Peer discovery initiated successfully")
            }

            override fun onFailure(reason: Int) {
                // The reason is a WifiP2pManager error code such as BUSY, and the state is left
                // unchanged.
                AirLinkLogger.e(TAG, "Failed to initiate peer discovery: $reason")
            }
        })
    }

    /**
     * Stops peer discovery.
     */
    @SuppressLint("MissingPermission")
    fun stopPeerDiscovery() {
        val ch = channel ?: return
        manager?.stopPeerDiscovery(ch, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                AirLinkLogger.i(TAG, "Peer discovery stopped")
            }

            override fun onFailure(reason: Int) {
                AirLinkLogger.w(TAG, "Failed to stop peer discovery: $reason")
            }
        })
    }

    /**
     * Connects to a specific peer.
     * @param deviceAddress The MAC address of the target peer.
     * @param groupOwnerIntent Higher values favor group owner role.
     */
    @SuppressLint("MissingPermission")
    fun connect(deviceAddress: String, groupOwnerIntent: Int = 3) {
        // Unlike discovery and group creation, this does not register the receiver, so the state
        // only learns of the connection if the receiver is already registered. The platform
        // accepts groupOwnerIntent values from 0 to 15, and the default of 3 leans toward the
        // client role.
        val ch = channel ?: return
        val config = WifiP2pConfig().apply {
            this.deviceAddress = deviceAddress
            this.groupOwnerIntent = groupOwnerIntent
        }
        manager?.connect(ch, config, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                // Success means only that the request was accepted, and whether the connection
                // forms is reported later through the connection broadcast.
                AirLinkLogger.i(TAG, "Connecting to peer: $deviceAddress")
            }

            override fun onFailure(reason: Int) {
                AirLinkLogger.e(TAG, "Failed connecting to peer: $reason")
            }
        })
    }

    /**
     * Hosts a Wi-Fi P2P group.
     */
    @SuppressLint("MissingPermission")
    fun createGroup() {
        registerReceiver()
        val ch = channel ?: return
        manager?.createGroup(ch, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                AirLinkLogger.i(TAG, "Wi-Fi P2P Group creation initiated")
                // Group details are queried right after acceptance, and if the group is not up yet
                // the query returns null and only logs.
                requestGroupInfo()
            }

            override fun onFailure(reason: Int) {
                AirLinkLogger.e(TAG, "Failed to create Wi-Fi P2P Group: $reason")
                // On BUSY the group details are still queried, so a group that is already hosted
                // still gets its SSID and passphrase into the state.
                if (reason == WifiP2pManager.BUSY) {
                    requestGroupInfo()
                }
            }
        })
    }

    /**
     * Fetch details of currently hosted Wi-Fi P2P Group.
     */
    @SuppressLint("MissingPermission")
    fun requestGroupInfo() {
        val ch = channel ?: return
        // A null group leaves the state untouched, so a previous SSID and passphrase stay in
        // place.
        manager?.requestGroupInfo(ch) { group ->
            if (group != null) {
                AirLinkLogger.i(TAG, "Hosting Wi-Fi P2P Group: ssid=${group.networkName}")
                // This sets isGroupOwner but not isConnected or groupOwnerAddress, which only
                // requestConnectionInfo fills in.
                _state.update {
                    it.copy(
                        isGroupOwner = true,
                        groupSsid = group.networkName,
                        groupPassphrase = group.passphrase
                    )
                }
            } else {
                AirLinkLogger.w(TAG, "requestGroupInfo returned null (no group hosted)")
            }
        }
    }
    /**
     * Removes the group.
     */
    @SuppressLint("MissingPermission")
    fun removeGroup() {
        val ch = channel ?: return
        manager?.removeGroup(ch, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                AirLinkLogger.i(TAG, "Wi-Fi P2P Group removed")
                // Clears every connection and group field but keeps isEnabled and peers.
                _state.update {
                    it.copy(
                        connectionInfo = null,
                        groupOwnerAddress = null,
                        isGroupOwner = false,
                        isConnected = false,
                        groupSsid = null,
                        groupPassphrase = null
                    )
                }
            }

            override fun onFailure(reason: Int) {
                AirLinkLogger.w(TAG, "Failed to remove Wi-Fi P2P Group: $reason")
            }
        })
    }

    // Listener requests

    @SuppressLint("MissingPermission")
    private fun requestPeers() {
        val ch = channel ?: return
        manager?.requestPeers(ch) { peers ->
            val peersList = peers.deviceList.toList()
            AirLinkLogger.d(TAG, "Discovered peers updated: count=${peersList.size}")
            _state.update { it.copy(peers = peersList) }
        }
    }

    @SuppressLint("MissingPermission")
    private fun requestConnectionInfo() {
        val ch = channel ?: return
        manager?.requestConnectionInfo(ch) { info ->
            if (info.groupFormed) {
                // This is the textual IP address, or null when the info carries no owner address.
                val ownerIp = info.groupOwnerAddress?.hostAddress
                val isOwner = info.isGroupOwner
                AirLinkLogger.i(TAG, "Wi-Fi P2P Connection formed. GroupOwner=$ownerIp, IsGO=$isOwner")
                _state.update {
                    it.copy(
                        connectionInfo = info,
                        groupOwnerAddress = ownerIp,
                        isGroupOwner = isOwner,
                        isConnected = true
                    )
                }
                // Only the owner fetches group details, since requestGroupInfo marks the state as
                // group owner.
                if (isOwner) {
                    requestGroupInfo()
                }
            } else {
                AirLinkLogger.d(TAG, "Wi-Fi P2P Connection released")
                // Unlike removeGroup, this branch keeps groupSsid and groupPassphrase from any
                // earlier group.
                _state.update {
                    it.copy(
                        connectionInfo = null,
                        groupOwnerAddress = null,
                        isGroupOwner = false,
                        isConnected = false
                    )
                }
            }
        }
    }

    companion object {
        private const val TAG = "WifiDirectManager"
    }
}
