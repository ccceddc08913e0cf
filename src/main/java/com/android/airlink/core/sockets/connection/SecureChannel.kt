/*
 * Runs an ephemeral key exchange over an already connected socket and then carries encrypted
 * frames on it. One peer calls performClientHandshake and the other calls performServerHandshake.
 * Each side sends its session public key in a plain HELLO or HELLO_RESPONSE frame, then combines
 * the peer's key with its own private key to derive derivedAesKey. The JSON and byte read and
 * write methods all need that key, so they throw until a handshake has returned true. All frames
 * pass through FrameReader and FrameWriter on the socket's own streams, and close ends the socket.
 */
package com.android.airlink.core.sockets.connection

import com.android.airlink.core.crypto.Base64Compat
import com.android.airlink.core.crypto.CryptoEngine
import com.android.airlink.core.crypto.EncryptedPayload
import com.android.airlink.core.sockets.protocol.FrameReader
import com.android.airlink.core.sockets.protocol.FrameWriter
import com.android.airlink.core.sockets.protocol.HelloPayload
import com.android.airlink.core.sockets.protocol.HelloResponsePayload
import com.android.airlink.core.sockets.protocol.PacketType
import com.android.airlink.core.sockets.protocol.SocketFrame
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import timber.log.Timber
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.security.KeyFactory
import java.security.KeyPair
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import javax.crypto.SecretKey

class SecureChannel(
    private val socket: Socket,
    private val cryptoEngine: CryptoEngine
) {
    /**
     * The streams are taken once, at construction, so the socket must already be connected when
     * the channel is built; every later read and write shares them.
     */
    private val inputStream: InputStream = socket.getInputStream()
    private val outputStream: OutputStream = socket.getOutputStream()

    /**
     * Stays null until a handshake succeeds, and also after a rejected or failed one, so the
     * encrypted read and write methods throw IllegalStateException.
     */
    private var derivedAesKey: SecretKey? = null
    
    // Configured JSON serializer
    companion object {
        private const val TAG = "SecureChannel"
        /**
         * ignoreUnknownKeys lets a peer send extra JSON fields without decoding failing.
         */
        private val json = Json { ignoreUnknownKeys = true }
    }

    // Our local ephemeral session key pair for this connection
    private var sessionKeyPair: KeyPair = cryptoEngine.generateKeyPair("SessionKey")

    /**
     * Filled in by whichever handshake runs: the server sets them from HELLO before it decides to
     * accept, while the client sets them only after an accepted response.
     */
    var remoteDeviceId: String? = null
        private set
    var remoteDeviceModel: String? = null
        private set
    var remoteDeviceName: String? = null
        private set
    /**
     * Client initiates the handshake:
     * 1. Sends HELLO payload
     * 2. Waits for HELLO_RESPONSE
     * 3. Decodes the remote public key and derives the shared secret AES session key
     */
    fun performClientHandshake(
        myDeviceId: String,
        myDeviceName: String,
        myDeviceModel: String,
        appVersion: Int
    ): Boolean {
        // Any exception from framing, JSON decoding, key decoding or derivation is logged and
        // turned into false, so callers only see the boolean.
        try {
            // Step 1: Send HELLO
            val myPublicKeyBase64 = Base64Compat.encode(sessionKeyPair.public.encoded)
            val helloPayload = HelloPayload(
                deviceId = myDeviceId,
                deviceName = myDeviceName,
                deviceModel = myDeviceModel,
                publicKeyBase64 = myPublicKeyBase64,
                appVersion = appVersion
            )
            
            val helloJson = json.encodeToString(HelloPayload.serializer(), helloPayload)
            // Handshake frames go out unencrypted, with an empty IV, because no session key exists
            // yet.
            val helloFrame = SocketFrame(
                type = PacketType.HELLO,
                isEncrypted = false,
                iv = ByteArray(0),
                payload = helloJson.toByteArray(Charsets.UTF_8)
            )
            FrameWriter.writeFrame(outputStream, helloFrame)
            Timber.d("Client handshake: HELLO sent")

            // Step 2: Wait for HELLO_RESPONSE
            val responseFrame = FrameReader.readFrame(inputStream)
            // A wrong packet type ends the handshake at once, without reading any further frames.
            if (responseFrame.type != PacketType.HELLO_RESPONSE) {
                Timber.e("Expected HELLO_RESPONSE but got: ${responseFrame.type}")
                return false
            }

            val responseJson = String(responseFrame.payload, Charsets.UTF_8)
            val response = json.decodeFromString(HelloResponsePayload.serializer(), responseJson)
            
            // A rejection returns before any key is derived, so derivedAesKey and the remote
            // identity fields stay unset.
            if (!response.accepted) {
                Timber.w("Receiver rejected connection during handshake")
                return false
            }

            // Step 3: Decode remote public key and compute shared session key
            val remotePublicKey = base64ToPublicKey(response.publicKeyBase64)
            val sharedSecret = cryptoEngine.computeSharedSecret(sessionKeyPair.private, remotePublicKey)
            
            // Derive AES key using a shared salt and IDs
            val info = (myDeviceId + response.deviceId).toByteArray(Charsets.UTF_8)
            // The salt is fixed on both sides; what differs between sessions is the shared secret
            // from the fresh session key pairs, plus the device IDs in info.
            derivedAesKey = cryptoEngine.deriveAesKey(sharedSecret, "AirLinkSalt".toByteArray(Charsets.UTF_8), info)
            
            remoteDeviceId = response.deviceId
            remoteDeviceName = response.deviceName
            remoteDeviceModel = response.deviceModel
            
            Timber.d("Client handshake complete. Secure AES channel established.")
            return true
        } catch (e: Exception) {
            Timber.e(e, "Error performing client handshake")
            return false
        }
    }

    /**
     * Server responds to the client handshake:
     * 1. Reads HELLO payload
     * 2. Sends HELLO_RESPONSE with public key
     * 3. Derives the shared secret AES session key
     */
    fun performServerHandshake(
        myDeviceId: String,
        myDeviceName: String,
        myDeviceModel: String,
        appVersion: Int,
        acceptConnection: Boolean = true
    ): Boolean {
        // Failures are logged and returned as false, the same way as in the client handshake.
        try {
            // Step 1: Wait for HELLO
            val helloFrame = FrameReader.readFrame(inputStream)
            if (helloFrame.type != PacketType.HELLO) {
                Timber.e("Expected HELLO but got: ${helloFrame.type}")
                return false
            }

            val helloJson = String(helloFrame.payload, Charsets.UTF_8)
            val hello = json.decodeFromString(HelloPayload.serializer(), helloJson)
            // The identity is recorded before acceptance is decided, so the caller can read it
            // even when the connection is refused.
            remoteDeviceId = hello.deviceId
            remoteDeviceName = hello.deviceName
            remoteDeviceModel = hello.deviceModel

            // Step 2: Send HELLO_RESPONSE
            val myPublicKeyBase64 = Base64Compat.encode(sessionKeyPair.public.encoded)
            val responsePayload = HelloResponsePayload(
                deviceId = myDeviceId,
                deviceName = myDeviceName,
                deviceModel = myDeviceModel,
                publicKeyBase64 = myPublicKeyBase64,
                accepted = acceptConnection
            )

            val responseJson = json.encodeToString(HelloResponsePayload.serializer(), responsePayload)
            val responseFrame = SocketFrame(
                type = PacketType.HELLO_RESPONSE,
                isEncrypted = false,
                iv = ByteArray(0),
                payload = responseJson.toByteArray(Charsets.UTF_8)
            )
            // The response is sent even when refusing, so the client reads accepted=false instead
            // of waiting; the server then returns false without deriving a key.
            FrameWriter.writeFrame(outputStream, responseFrame)
            Timber.d("Server handshake: HELLO_RESPONSE sent (accepted=$acceptConnection)")

            if (!acceptConnection) {
                return false
            }

            // Step 3: Derive shared AES key
            val remotePublicKey = base64ToPublicKey(hello.publicKeyBase64)
            val sharedSecret = cryptoEngine.computeSharedSecret(sessionKeyPair.private, remotePublicKey)
            
            // The client's ID comes first here too, matching the info the client builds, so both
            // keys agree.
            val info = (hello.deviceId + myDeviceId).toByteArray(Charsets.UTF_8)
            derivedAesKey = cryptoEngine.deriveAesKey(sharedSecret, "AirLinkSalt".toByteArray(Charsets.UTF_8), info)
            Timber.d("Server handshake complete. Secure AES channel established.")
            return true
        } catch (e: Exception) {
            Timber.e(e, "Error performing server handshake")
            return false
        }
    }

    /**
     * Sends an encrypted JSON frame
     */
    fun <T> writeJson(type: PacketType, payload: T, serializer: KSerializer<T>) {
        // Each call encrypts on its own, and the IV returned by the CryptoEngine travels in the
        // frame, so the reader can decrypt with the shared key.
        val key = derivedAesKey ?: throw IllegalStateException("Channel not secure. Handshake required.")
        val jsonStr = json.encodeToString(serializer, payload)
        val plainBytes = jsonStr.toByteArray(Charsets.UTF_8)
        
        val encrypted = cryptoEngine.encrypt(plainBytes, key)
        val frame = SocketFrame(
            type = type,
            isEncrypted = true,
            iv = encrypted.iv,
            payload = encrypted.cipherText
        )
        FrameWriter.writeFrame(outputStream, frame)
    }

    /**
     * Reads and decrypts a structured JSON frame
     */
    fun <T> readJson(expectedType: PacketType, serializer: KSerializer<T>): T {
        // The type is checked before decryption; a frame of the wrong type has already been taken
        // off the stream when the exception is thrown.
        val frame = readFrame()
        if (frame.type != expectedType) {
            throw IllegalArgumentException("Expected packet type $expectedType but got ${frame.type}")
        }
        val plainBytes = decryptFramePayload(frame)
        val jsonStr = String(plainBytes, Charsets.UTF_8)
        return json.decodeFromString(serializer, jsonStr)
    }

    /**
     * Sends encrypted binary chunks directly without JSON serialization
     */
    fun writeEncryptedBytes(type: PacketType, bytes: ByteArray) {
        // Uses the same frame layout as writeJson but skips JSON, so the reader must call
        // readEncryptedBytes rather than readJson.
        val key = derivedAesKey ?: throw IllegalStateException("Channel not secure. Handshake required.")
        val encrypted = cryptoEngine.encrypt(bytes, key)
        val frame = SocketFrame(
            type = type,
            isEncrypted = true,
            iv = encrypted.iv,
            payload = encrypted.cipherText
        )
        FrameWriter.writeFrame(outputStream, frame)
    }

    /**
     * Reads an encrypted binary frame and returns its plain bytes
     */
    fun readEncryptedBytes(expectedType: PacketType): ByteArray {
        val frame = readFrame()
        if (frame.type != expectedType) {
            throw IllegalArgumentException("Expected packet type $expectedType but got ${frame.type}")
        }
        return decryptFramePayload(frame)
    }

    /**
     * Performs no type check or decryption, so a caller can look at frame.type first and then pass
     * the frame to decryptFramePayload.
     */
    fun readFrame(): SocketFrame {
        return FrameReader.readFrame(inputStream)
    }

    fun decryptFramePayload(frame: SocketFrame): ByteArray {
        // Plain frames are refused, so a HELLO-style frame after the handshake raises an exception
        // instead of being returned as data.
        if (!frame.isEncrypted) {
            throw IllegalStateException("Received unencrypted frame where encryption was required")
        }
        val key = derivedAesKey ?: throw IllegalStateException("AES session key not established")
        val encryptedPayload = EncryptedPayload(
            iv = frame.iv,
            cipherText = frame.payload
        )
        return cryptoEngine.decrypt(encryptedPayload, key)
    }

    /**
     * Expects a Base64 string holding an X.509-encoded EC public key; bad input throws, and each
     * handshake catches it and returns false.
     */
    private fun base64ToPublicKey(base64Str: String): PublicKey {
        val keyBytes = Base64Compat.decode(base64Str)
        val spec = X509EncodedKeySpec(keyBytes)
        val kf = KeyFactory.getInstance("EC")
        return kf.generatePublic(spec)
    }

    /**
     * Errors while closing are only logged, so close never throws to its caller.
     */
    fun close() {
        try {
            socket.close()
        } catch (e: Exception) {
            Timber.w(e, "Error closing secure channel socket")
        }
    }
}
