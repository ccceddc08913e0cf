package com.android.airlink.core.sockets.protocol

import java.io.DataOutputStream
import java.io.OutputStream

object FrameWriter {
    
    /**
     * Escribe una trama completa en el OutputStream.
     * Calcula de manera dinámica el tamaño y formatea para el socket.
     */
    fun writeFrame(outputStream: OutputStream, frame: SocketFrame) {
        val dataOutput = DataOutputStream(outputStream)
        
        // Tamaño total = Tipo + Flags + IV (si está cifrado) + Body Payload original
        val ivSize = if (frame.isEncrypted) 12 else 0
        // Length excludes its own 4-byte prefix: an encrypted 100-byte payload gives 1+1+12+100 =
        // 114, so 118 bytes go out.
        val totalSize = 1 + 1 + ivSize + frame.payload.size
        
        // 1. Tamaño (4 bytes)
        dataOutput.writeInt(totalSize)
        
        // 2. Tipo de Mensaje (1 byte)
        dataOutput.writeByte(frame.type.value.toInt())
        
        // Flags (1 byte) -> solo se usa el bit 0 (cifrado)
        val flags = if (frame.isEncrypted) 1 else 0
        dataOutput.writeByte(flags)
        
        // 3. IV (12 bytes, solo si está cifrado)
        if (frame.isEncrypted) {
            // The iv must be exactly 12 bytes, or the length prefix misstates the frame.
            dataOutput.write(frame.iv)
        }
        
        // 4. Payload Raw
        dataOutput.write(frame.payload)
        dataOutput.flush()
    }
}
