/*
 * Drives TransferRepositoryImpl through send, cancel, drop and checksum cases on Robolectric, with
 * loopback sockets carrying the traffic. Each test builds fresh repositories that share one
 * in-memory Room history, and NearbyPeer or a raw SecureChannel plays the other device. Job
 * updates from each flow are collected on an IO scope into synchronized lists. The test thread
 * polls those lists with waitFor until a status appears, then checks the error text. tearDown
 * cancels the scope, which stops every collector, and closes the database.
 */
package com.android.airlink.data.repository

import android.net.Uri
import androidx.room.Room
import com.android.airlink.NearbyPeer
import com.android.airlink.core.bluetooth.BleAdvertiser
import com.android.airlink.core.bluetooth.BleSignalClient
import com.android.airlink.core.crypto.Base64Compat
import com.android.airlink.core.crypto.CryptoEngineImpl
import com.android.airlink.core.sockets.connection.SecureChannel
import com.android.airlink.core.sockets.protocol.AckPayload
import com.android.airlink.core.sockets.protocol.FileMetadataPayload
import com.android.airlink.core.sockets.protocol.PacketType
import com.android.airlink.core.sockets.protocol.StartTransferPayload
import com.android.airlink.core.storage.db.AirLinkDatabase
import com.android.airlink.core.storage.prefs.EncryptedPrefs
import com.android.airlink.core.wifi.WifiDirectManager
import com.android.airlink.core.wifi.WifiStationConnector
import com.android.airlink.data.connection.NearbyConnectionCoordinator
import com.android.airlink.domain.model.ConnectionType
import com.android.airlink.domain.model.Device
import com.android.airlink.domain.model.TransferJob
import com.android.airlink.domain.model.TransferStatus.CANCELLED
import com.android.airlink.domain.model.TransferStatus.FAILED
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The transfer rules, sender and receiver each a real TransferRepositoryImpl or a raw peer over loopback. */
@RunWith(RobolectricTestRunner::class)
class TransferRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Collectors run on IO threads, so the test thread reads job lists that other threads are
     * still filling.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty history.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, AirLinkDatabase::class.java).build()
    private val history = HistoryRepositoryImpl(db.airLinkDao())
    /**
     * NearbyPeer waits through the same 15-second polling loop as the tests.
     */
    private val peer = NearbyPeer(::waitFor)

    @After
    fun tearDown() {
        scope.cancel()
        db.close()
    }

    private fun waitFor(condition: () -> Boolean) {
        // Polls every 20 ms. After 15 000 ms, check throws IllegalStateException("timed out") and
        // fails the test.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * Each call gives a repository its own crypto engine, prefs and connection coordinator, but
     * all of them write to the shared history.
     */
    private fun repo() = TransferRepositoryImpl(
        app, CryptoEngineImpl(), EncryptedPrefs(app),
        NearbyConnectionCoordinator(BleAdvertiser(app), BleSignalClient(app), WifiDirectManager(app), WifiStationConnector(app)),
        history
    )

    /**
     * The list is returned before the launched collector has received anything, so callers must
     * use waitFor or lastOrNull rather than read it at once.
     */
    private fun collect(flow: Flow<TransferJob>): List<TransferJob> =
        Collections.synchronizedList(mutableListOf<TransferJob>()).also { jobs -> scope.launch { flow.collect { jobs += it } } }

    /**
     * mac defaults to the BLE address NearbyPeer uses; passing null tests the case with no
     * address.
     */
    private fun send(repo: TransferRepositoryImpl, mac: String? = peer.device.address, size: Int = 1000): List<TransferJob> {
        // Writes size zero bytes to the same cache path on every call, replacing any earlier file.
        val file = File(app.cacheDir, "f.bin").apply { writeBytes(ByteArray(size)) }
        return collect(repo.sendFiles(Device("peer-1", "Pixel Peer", "P9", "", "", 1, ConnectionType.BLE, mac), listOf(Uri.fromFile(file).toString())))
    }

    @Test
    fun peerWithoutBleAddressFails() {
        val sent = send(repo(), mac = null)
        // lastOrNull handles the moment before the collector has emitted its first job.
        waitFor { sent.lastOrNull()?.status == FAILED }
        assertEquals("no BLE address", sent.last().error)
    }

    @Test
    fun senderCancellingAnOfferEndsCancelledAndStopsTheReceiver() {
        val receiver = repo()
        // Collecting starts before the sender exists, so the offer is not missed.
        val incoming = collect(receiver.observeIncomingTransferRequest())
        val sender = repo()
        val sent = send(sender)
        // Lets the sender's connect request through, so the offer reaches the receiver's listener.
        peer.hostGroup()
        // The receiver has not answered yet when the sender gives up.
        waitFor { incoming.isNotEmpty() }
        // Cancels by the id of the latest job emitted, which is the offer still awaiting an
        // answer.
        sender.cancelTransfer(sent.last().id)
        // Both sides must settle: the sender as CANCELLED and the receiver as FAILED.
        waitFor { sent.last().status == CANCELLED && incoming.last().status == FAILED }
        assertEquals("Sender cancelled", incoming.last().error)
    }

    @Test
    fun receiverDroppingMidTransferFailsTheSend() {
        // Port 0 takes a free ephemeral port, which hostGroup then hands to the sender.
        ServerSocket(0).use { server ->
            server.receiveBufferSize = 4096
            // Bounds accept so a sender that never connects fails the test instead of hanging.
            server.soTimeout = 15_000
            // More than the socket buffers hold, so the sender is still writing when the peer goes.
            val sent = send(repo(), size = 16 shl 20)
            // Points the sender at this server instead of a real receiver.
            peer.hostGroup(server.localPort)
            server.accept().use {
                val ch = SecureChannel(it, CryptoEngineImpl())
                // The server side of the handshake presents the identity the sender addressed,
                // peer-1.
                assertTrue(ch.performServerHandshake("peer-1", "Pixel Peer", "P9", 1))
                val start = ch.readJson(PacketType.START_TRANSFER, StartTransferPayload.serializer())
                // Accepts the offer under the sender's own jobId, so the sender goes on to stream
                // data.
                ch.writeJson(PacketType.ACK, AckPayload(true, start.jobId), AckPayload.serializer())
                // Reads only the metadata. Leaving use closes the socket while the chunks are
                // still being written.
                ch.readJson(PacketType.FILE_METADATA, FileMetadataPayload.serializer())
            }
            waitFor { sent.last().status == FAILED }
            // Any non-blank error passes, since the exact socket error is not pinned down.
            assertTrue(sent.last().error!!.isNotBlank())
        }
    }

    @Test
    fun checksumMismatchFailsAndKeepsNothing() {
        val receiver = repo()
        val incoming = collect(receiver.observeIncomingTransferRequest())
        // lateinit lets the retry lambda assign the socket that use() consumes below.
        lateinit var socket: Socket
        // Retries until something accepts on loopback port 8888, so the receiver's listener is up
        // before the handshake.
        waitFor { runCatching { socket = Socket("127.0.0.1", 8888) }.isSuccess }
        socket.use {
            val ch = SecureChannel(it, CryptoEngineImpl())
            // Plays the sender with a raw channel, so the bytes and checksum can be chosen freely.
            assertTrue(ch.performClientHandshake("peer-1", "Pixel Peer", "P9", 1))
            ch.writeJson(PacketType.START_TRANSFER, StartTransferPayload("job-1", 1, 4), StartTransferPayload.serializer())
            // The receiver must have surfaced the offer before acceptTransfer can find job-1.
            waitFor { incoming.isNotEmpty() }
            receiver.acceptTransfer("job-1")
            // The receiver answers the accept with an ACK whose accepted flag is true.
            assertTrue(ch.readJson(PacketType.ACK, AckPayload.serializer()).accepted)
            // The metadata declares a 4-byte x.bin with a checksum that the chunk written next
            // does not match.
            val meta = FileMetadataPayload("job-1", 0, "x.bin", 4, "application/octet-stream", Base64Compat.encode(ByteArray(32)))
            ch.writeJson(PacketType.FILE_METADATA, meta, FileMetadataPayload.serializer())
            ch.writeEncryptedBytes(PacketType.FILE_CHUNK, byteArrayOf(1, 2, 3, 4))
            // The socket stays open until the failure is recorded, so the failure comes from the
            // checksum and not from a dropped connection.
            waitFor { incoming.last().status == FAILED }
        }
        assertEquals("Checksum mismatch for x.bin", incoming.last().error)
        // Exactly this download URI must have been deleted, so the partly received file is
        // removed.
        assertEquals(listOf(Uri.parse("content://media/external/downloads/1")), shadowOf(app.contentResolver).deletedUris)
        // A failed receive adds no history entry.
        assertTrue(runBlocking { history.getHistory().first() }.isEmpty())
    }
}
