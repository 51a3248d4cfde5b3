/*
 * Maps Kotlin UByte to the signed Byte used across the boundary, and reads or writes it as one raw
 * byte in the buffer.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

object FfiConverterUByte: FfiConverter<UByte, Byte> {

    override fun allocationSize(value: UByte): ULong = 1UL

    /**
     * Only the bits are reinterpreted, so Byte -1 lifts to 255 and lowering 255 gives -1 again.
     */
    override fun lift(value: Byte): UByte = value.toUByte()

    override fun read(buf: ByteBuffer): UByte = lift(buf.get())

    override fun lower(value: UByte): Byte = value.toByte()

    override fun write(value: UByte, buf: ByteBuffer) {
        buf.put(value.toByte())
    }
}
