/*
 * Fetches group credentials (ssid, passphrase, host, port) from a BLE peer by running one GATT
 * exchange per attempt and retrying a failed attempt once. requestGroup loops over
 * attemptRequestGroup. Each attempt connects, negotiates MTU, discovers the service, subscribes to
 * the connection-info characteristic, writes a JSON request to the control characteristic and
 * waits for a JSON reply with the same nonce. Each GATT callback triggers the next step. All
 * callbacks in an attempt share one done flag, one main-looper Handler used for polling and one
 * continuation, and finishRequest is their common exit. The finally block clears pending polls and
 * disconnects and closes the GATT handle whatever the outcome.
 */
package com.android.airlink.core.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.android.airlink.core.logging.AirLinkLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * GATT client that requests group credentials from a nearby AirLink device over BLE.
 *
 * The initiator sends its identity together with a random nonce, and the peer replies
 * with the group credentials carrying the same nonce.
 *
 * Protocol:
 * 1. Connect to the peer and discover its service.
 * 2. Enable notifications on the connection-info characteristic (or poll).
 * 3. Write a one-shot request to the control characteristic.
 * 4. Wait for the group credentials to arrive via notification or read.
 *
 * If an attempt fails, retries up to [MAX_ATTEMPTS] attempts in total.
 * If credentials don't arrive within [ATTEMPT_TIMEOUT_MS], this attempt fails.
 */
@Singleton
class BleSignalClient @Inject constructor(
    @ApplicationContext private val context: Context,
) {

    /**
     * Result of a parsed reply. When the peer omits host or port, tryParse fills them with
     * fallbacks.
     */
    data class GroupCredentials(
        val ssid: String,
        val passphrase: String,
        val host: String,
        val port: Int,
    )

    companion object {
        private const val TAG = "BleSignalClient"
        /**
         * Covers the whole attempt from connectGatt to the parsed reply, not only the wait after
         * the request write. On expiry withTimeoutOrNull cancels the suspension and yields null.
         */
        private const val ATTEMPT_TIMEOUT_MS = 30_000L
        /**
         * With 2 attempts of up to 30 s each, requestGroup can take about 60 s before it returns
         * null.
         */
        private const val MAX_ATTEMPTS = 2
        /**
         * Delay before each read of the connection-info characteristic while no matching reply has
         * arrived.
         */
        private const val POLL_INTERVAL_MS = 1_500L
    }

    /**
     * When the service is not a BluetoothManager, adapter is null, so getRemoteDevice is skipped
     * and every attempt returns null at once.
     */
    private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    private val adapter: BluetoothAdapter? = bluetoothManager?.adapter

    /**
     * Request group credentials from the peer at [bleAddress], identifying as [myId] / [myName].
     * Makes up to [MAX_ATTEMPTS] attempts if an attempt fails or times out.
     *
     * @return GroupCredentials on success, or null if all attempts fail
     */
    suspend fun requestGroup(
        bleAddress: String,
        myId: String,
        myName: String,
    ): GroupCredentials? {
        // Attempts run one after another. Each builds a fresh nonce, handler, done flag and
        // connection, so a reply meant for one attempt fails the nonce check in another.
        repeat(MAX_ATTEMPTS) { attempt ->
            AirLinkLogger.i(TAG, "Signalling attempt ${attempt + 1}/$MAX_ATTEMPTS to $bleAddress")
            val result = attemptRequestGroup(bleAddress, myId, myName)
            // This non-local return ends requestGroup with the first non-null result. A null
            // (failure or timeout) just moves on to the next attempt.
            if (result != null) return result
        }
        AirLinkLogger.e(TAG, "All signalling attempts to $bleAddress failed")
        return null
    }

    private suspend fun attemptRequestGroup(
        bleAddress: String,
        myId: String,
        myName: String,
    ): GroupCredentials? {
        // getRemoteDevice throws for a malformed address. That ends this attempt only, so
        // requestGroup still tries again with the same address.
        val device = try {
            adapter?.getRemoteDevice(bleAddress)
        } catch (e: Exception) {
            AirLinkLogger.e(TAG, "Invalid BLE address $bleAddress", e)
            return null
        }
        if (device == null) return null

        // Takes the first 8 characters of a random UUID string, e.g. "3f2a9c1e". The reply must
        // echo this exact value or tryParse rejects it.
        val nonce = UUID.randomUUID().toString().substring(0, 8)
        // Encodes e.g. {"id":"…","name":"…","nonce":"3f2a9c1e"} as UTF-8 bytes.
        // writeControlRequest captures and sends these bytes.
        val payload = JSONObject().apply {
            put("id", myId)
            put("name", myName)
            put("nonce", nonce)
        }.toString().toByteArray(Charsets.UTF_8)

        // Poll reads are posted through this handler. finishRequest, the cancellation hook and the
        // finally block each call removeCallbacksAndMessages(null), which drops only messages
        // posted through this handler.
        val mainHandler = Handler(Looper.getMainLooper())
        // Flipped once by finishRequest. schedulePoll and readConnInfo check it so no read is
        // queued after completion.
        val done = AtomicBoolean(false)
        // Declared as a var outside the suspend block so the finally block can reach the handle
        // assigned inside it.
        var gatt: BluetoothGatt? = null

        return try {
            withTimeoutOrNull(ATTEMPT_TIMEOUT_MS) {
                suspendCancellableCoroutine<GroupCredentials?> { cont ->
                    val callback = object : BluetoothGattCallback() {
                        // On connect, MTU negotiation comes first. If requestMtu cannot be
                        // started, discovery starts here instead of from onMtuChanged.
                        override fun onConnectionStateChange(g: BluetoothGatt?, status: Int, newState: Int) {
                            when (newState) {
                                BluetoothProfile.STATE_CONNECTED -> {
                                    AirLinkLogger.d(TAG, "Signalling GATT connected (status=$status), requesting MTU")
                                    g?.let { if (!it.requestMtu(517)) it.discoverServices() }
                                }
                                // Any disconnect ends the attempt with null, including one before
                                // the reply arrives. After a success the done flag makes this a
                                // no-op.
                                BluetoothProfile.STATE_DISCONNECTED -> {
                                    AirLinkLogger.w(TAG, "Signalling GATT disconnected (status=$status)")
                                    finishRequest(done, mainHandler, cont, null)
                                }
                                else -> {}
                            }
                        }

                        // Discovery proceeds whatever the MTU status.
                        override fun onMtuChanged(g: BluetoothGatt?, mtu: Int, status: Int) {
                            AirLinkLogger.d(TAG, "MTU negotiated: $mtu (status=$status), discovering services")
                            g?.discoverServices()
                        }

                        override fun onServicesDiscovered(g: BluetoothGatt?, status: Int) {
                            if (g == null || status != BluetoothGatt.GATT_SUCCESS) {
                                AirLinkLogger.w(TAG, "Service discovery failed: status=$status")
                                finishRequest(done, mainHandler, cont, null)
                                return
                            }
                            val conn = connInfoChar(g)
                            if (conn == null) {
                                AirLinkLogger.w(TAG, "Conn-info characteristic not found on peer")
                                finishRequest(done, mainHandler, cont, null)
                                return
                            }
                            // Enables local delivery of notifications, and the CCCD write below
                            // asks the peer to send them. A peer without a CCCD gets the request
                            // at once, and the reply then arrives only through polling.
                            g.setCharacteristicNotification(conn, true)
                            val cccd = conn.getDescriptor(BleAdvertiser.CCCD_UUID)
                            if (cccd != null) {
                                writeDescriptorCompat(g, cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                            } else {
                                writeControlRequest(g)
                            }
                        }

                        // Sending the request only after the CCCD write callback keeps one GATT
                        // operation in flight. The request goes out whatever the descriptor write
                        // status.
                        override fun onDescriptorWrite(g: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
                            if (descriptor?.uuid == BleAdvertiser.CCCD_UUID && g != null) {
                                writeControlRequest(g)
                            }
                        }

                        // After the request is written, a read of connection info is scheduled as
                        // a fallback in case no notification comes. The write status is only
                        // logged.
                        override fun onCharacteristicWrite(g: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
                            if (characteristic?.uuid == BleAdvertiser.CONTROL_CHAR_UUID && g != null) {
                                AirLinkLogger.i(TAG, "Connect request delivered (status=$status), waiting for group credentials")
                                schedulePoll(g)
                            }
                        }

                        // Pre-API-33 overload takes the value from the characteristic. A
                        // notification that does not parse (wrong nonce, partial JSON) triggers an
                        // explicit read.
                        @Suppress("DEPRECATION")
                        override fun onCharacteristicChanged(
                            g: BluetoothGatt?,
                            characteristic: BluetoothGattCharacteristic?,
                        ) {
                            if (!tryParse(characteristic?.value) && g != null) readConnInfo(g)
                        }

                        // API 33+ overload receives the value directly, with the same
                        // parse-or-read handling.
                        override fun onCharacteristicChanged(
                            g: BluetoothGatt,
                            characteristic: BluetoothGattCharacteristic,
                            value: ByteArray,
                        ) {
                            if (!tryParse(value)) readConnInfo(g)
                        }

                        // The deprecated read overload forwards the characteristic's stored value
                        // to handleRead.
                        @Suppress("DEPRECATION")
                        override fun onCharacteristicRead(
                            g: BluetoothGatt?,
                            characteristic: BluetoothGattCharacteristic?,
                            status: Int,
                        ) {
                            if (g != null && characteristic != null) handleRead(g, characteristic, characteristic.value, status)
                        }

                        override fun onCharacteristicRead(
                            g: BluetoothGatt,
                            characteristic: BluetoothGattCharacteristic,
                            value: ByteArray,
                            status: Int,
                        ) {
                            handleRead(g, characteristic, value, status)
                        }

                        // Reads of other characteristics are ignored. A failed read or an
                        // unparsable value schedules another poll, so polling goes on until a
                        // match, a disconnect or the attempt timeout.
                        private fun handleRead(
                            g: BluetoothGatt,
                            characteristic: BluetoothGattCharacteristic,
                            value: ByteArray?,
                            status: Int,
                        ) {
                            if (characteristic.uuid != BleAdvertiser.CONNINFO_CHAR_UUID) return
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                if (tryParse(value)) return
                            }
                            schedulePoll(g)
                        }

                        // Posts one delayed read. The done check stops the poll chain once the
                        // attempt has finished.
                        private fun schedulePoll(g: BluetoothGatt) {
                            if (done.get()) return
                            mainHandler.postDelayed(
                                { readConnInfo(g) },
                                POLL_INTERVAL_MS,
                            )
                        }

                        // If the service or characteristic is gone, the attempt ends with null. If
                        // readCharacteristic refuses to start, for example while another operation
                        // is pending, the read is retried after the interval.
                        private fun readConnInfo(g: BluetoothGatt) {
                            if (done.get()) return
                            val ch = connInfoChar(g) ?: run {
                                finishRequest(done, mainHandler, cont, null)
                                return
                            }
                            if (!g.readCharacteristic(ch)) {
                                schedulePoll(g)
                            }
                        }

                        // Returns true once a reply carrying this nonce plus ssid and passphrase
                        // has been passed to finishRequest. Empty, non-JSON, wrong-nonce or
                        // incomplete replies return false, so callers fall back to reading.
                        private fun tryParse(value: ByteArray?): Boolean {
                            if (value == null || value.isEmpty()) return false
                            return try {
                                val json = JSONObject(String(value, Charsets.UTF_8))
                                // A reply without a nonce field never matches the 8-character
                                // nonce.
                                if (json.optString("nonce") != nonce) return false
                                // getString throws on a missing ssid or passphrase, and the catch
                                // below turns that into a non-match. Host comes from the reply,
                                // else the airlink.host property, else the fixed default; port
                                // defaults to 8888. For example,
                                // {"nonce":"3f2a9c1e","ssid":"A","passphrase":"B"} yields the
                                // default host and port 8888.
                                val creds = GroupCredentials(
                                    ssid = json.getString("ssid"),
                                    passphrase = json.getString("passphrase"),
                                    host = json.optString("host", System.getProperty("airlink.host", "192.168.49.1")),
                                    port = json.optInt("port", 8888),
                                )
                                AirLinkLogger.i(TAG, "Received group credentials: ssid=${creds.ssid}")
                                finishRequest(done, mainHandler, cont, creds)
                                true
                            } catch (_: Exception) {
                                false
                            }
                        }

                        // Sends the captured payload with an acknowledged write. If the write is
                        // not started, no onCharacteristicWrite follows, and the attempt ends only
                        // by disconnect or timeout.
                        private fun writeControlRequest(g: BluetoothGatt) {
                            val control = g.getService(BleAdvertiser.SERVICE_UUID)
                                ?.getCharacteristic(BleAdvertiser.CONTROL_CHAR_UUID)
                            if (control == null) {
                                AirLinkLogger.w(TAG, "Control characteristic not found on peer")
                                finishRequest(done, mainHandler, cont, null)
                                return
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                g.writeCharacteristic(
                                    control,
                                    payload,
                                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                                )
                            } else {
                                @Suppress("DEPRECATION")
                                control.setValue(payload)
                                @Suppress("DEPRECATION")
                                g.writeCharacteristic(control)
                            }
                        }

                        // API 33+ passes the value in the call. Older levels set it on the
                        // descriptor first, then write.
                        private fun writeDescriptorCompat(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, payload: ByteArray) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                g.writeDescriptor(descriptor, payload)
                            } else {
                                @Suppress("DEPRECATION")
                                descriptor.setValue(payload)
                                @Suppress("DEPRECATION")
                                g.writeDescriptor(descriptor)
                            }
                        }
                    }

                    // autoConnect false requests a direct connection, and TRANSPORT_LE forces LE
                    // on dual-mode devices.
                    gatt = device.connectGatt(
                        context,
                        false,
                        callback,
                        BluetoothDevice.TRANSPORT_LE,
                    )
                    // A null handle means no callbacks will come, so the attempt ends immediately.
                    if (gatt == null) {
                        finishRequest(done, mainHandler, cont, null)
                    }
                    // On timeout this drops pending polls. Closing the GATT handle is left to the
                    // finally block.
                    cont.invokeOnCancellation {
                        mainHandler.removeCallbacksAndMessages(null)
                    }
                }
            }
        } finally {
            // Runs on success, failure, timeout and cancellation of the caller. Disconnect then
            // close releases the client. Exceptions are swallowed so cleanup never replaces the
            // result.
            mainHandler.removeCallbacksAndMessages(null)
            try { gatt?.disconnect() } catch (_: Exception) {}
            try { gatt?.close() } catch (_: Exception) {}
        }
    }

    /**
     * Returns null when either the service or the characteristic is missing on the peer.
     */
    private fun connInfoChar(g: BluetoothGatt): BluetoothGattCharacteristic? =
        g.getService(BleAdvertiser.SERVICE_UUID)?.getCharacteristic(BleAdvertiser.CONNINFO_CHAR_UUID)

    /**
     * Single completion point: compareAndSet lets only the first caller through. For example, a
     * parsed reply followed by a disconnect resumes once with the credentials, and the
     * disconnect's null is dropped. The isActive check and the catch cover a continuation already
     * cancelled by the timeout.
     */
    private fun finishRequest(
        done: AtomicBoolean,
        handler: Handler,
        cont: CancellableContinuation<GroupCredentials?>,
        result: GroupCredentials?,
    ) {
        if (done.compareAndSet(false, true)) {
            handler.removeCallbacksAndMessages(null)
            try {
                if (cont.isActive) cont.resume(result)
            } catch (_: IllegalStateException) {
                // Already resumed — completion/cancellation race; ignore.
            }
        }
    }
}
