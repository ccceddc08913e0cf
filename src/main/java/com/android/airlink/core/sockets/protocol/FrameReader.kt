/*
 * Reads one frame from a stream: a big-endian length, a type byte, a flags byte, a 12-byte IV only
 * when encrypted, then a payload that fills the rest of the length.
 */
package com.android.airlink.core.sockets.protocol

import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream

object FrameReader {
  private const val MAX_FRAME_SIZE = 15 shl 20 // 15 MiB

  @Throws(IOException::class)
  fun readFrame(inputStream: InputStream): SocketFrame {
    val dataInput = DataInputStream(inputStream)

    val length = dataInput.readInt()
    // The length covers type, flags, IV and payload; zero, negative or over-15 MiB values throw.
    if (length <= 0 || length > MAX_FRAME_SIZE) {
      throw IllegalArgumentException("Invalid frame length: $length")
    }

    val typeByte = dataInput.readByte()
    val packetType = PacketType.fromByte(typeByte)

    val flags = dataInput.readByte()
    // Only a flag value of exactly 1 means encrypted; every other value means plaintext.
    val isEncrypted = flags == 1.toByte()

    val ivLength = if (isEncrypted) 12 else 0
    val iv = ByteArray(ivLength)
    if (isEncrypted) {
      dataInput.readFully(iv)
    }

    // For example, encrypted length 30 leaves 16 payload bytes, while encrypted length 5 gives -9
    // and throws.
    val payloadSize = length - 1 - 1 - ivLength
    if (payloadSize < 0) {
      throw IllegalArgumentException("Invalid payload size: $payloadSize")
    }

    val payload = ByteArray(payloadSize)
    dataInput.readFully(payload)

    return SocketFrame(
        type = packetType,
        isEncrypted = isEncrypted,
        iv = iv,
        payload = payload
    )
  }
}
