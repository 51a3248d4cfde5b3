/*
 * Maps UInt to a signed Int across the boundary, stored as four bytes in the buffer's current byte
 * order.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

object FfiConverterUInt: FfiConverter<UInt, Int> {

    override fun allocationSize(value: UInt): ULong = 4UL

    /**
     * No range check is needed because every bit pattern is valid both ways: Int -1 lifts to
     * 4294967295.
     */
    override fun lift(value: Int): UInt = value.toUInt()

    override fun read(buf: ByteBuffer): UInt = lift(buf.getInt())

    override fun lower(value: UInt): Int = value.toInt()

    override fun write(value: UInt, buf: ByteBuffer) {
        buf.putInt(value.toInt())
    }
}
