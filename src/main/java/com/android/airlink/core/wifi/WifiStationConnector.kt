package com.android.airlink.core.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import com.android.airlink.core.logging.AirLinkLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Joins a Wi-Fi network (a peer's Wi-Fi Direct group) as a station through a network request;
 * the request stays registered, keeping the network up, until [release].
 */
@Singleton
class WifiStationConnector @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var callback: ConnectivityManager.NetworkCallback? = null

    /** Returns the joined network, or null if it is unavailable, times out, or the API is below 29. */
    suspend fun join(ssid: String, passphrase: String): Network? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            AirLinkLogger.w(TAG, "Joining $ssid needs API 29+")
            return null
        }
        release()
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(WifiNetworkSpecifier.Builder().setSsid(ssid).setWpa2Passphrase(passphrase).build())
            .build()
        val network = withTimeoutOrNull(JOIN_TIMEOUT_MS) {
            suspendCancellableCoroutine<Network?> { cont ->
                val cb = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        if (cont.isActive) cont.resume(network)
                    }

                    override fun onUnavailable() {
                        if (cont.isActive) cont.resume(null)
                    }
                }
                callback = cb
                connectivityManager.requestNetwork(request, cb)
            }
        }
        if (network == null) {
            AirLinkLogger.e(TAG, "Could not join $ssid")
            release()
        }
        return network
    }

    fun release() {
        callback?.let { runCatching { connectivityManager.unregisterNetworkCallback(it) } }
        callback = null
    }

    companion object {
        private const val TAG = "WifiStationConnector"
        private const val JOIN_TIMEOUT_MS = 30_000L
    }
}
