/*
 * Pairs each packet type with a one-byte wire code, which fromByte maps back by linear search.
 */
package com.android.airlink.core.sockets.protocol

enum class PacketType(val value: Byte) {
    HELLO(0x01),
    HELLO_RESPONSE(0x02),
    AUTH(0x03),
    PAIR(0x04),
    START_TRANSFER(0x05),
    FILE_METADATA(0x06),
    FILE_CHUNK(0x07),
    ACK(0x08),
    RESUME(0x09),
    COMPLETE(0x0A),
    VERIFY(0x0B),
    CANCEL(0x0C),
    ERROR(0x0D),
    HEARTBEAT(0x0E);

    companion object {
        fun fromByte(value: Byte): PacketType {
            // Bytes with no entry, such as 0x0F, throw rather than return null.
            return entries.find { it.value == value }
                ?: throw IllegalArgumentException("Unknown PacketType: $value")
        }
    }
}
