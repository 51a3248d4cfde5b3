/*
 * Maps ULong to a signed Long across the boundary, and reads or writes it as eight buffer bytes
 * whatever the value.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

object FfiConverterULong: FfiConverter<ULong, Long> {

    override fun allocationSize(value: ULong): ULong = 8UL

    /**
     * Values above Long.MAX_VALUE lower to negatives, so ULong.MAX_VALUE becomes -1, and lift
     * turns it back.
     */
    override fun lift(value: Long): ULong = value.toULong()

    override fun read(buf: ByteBuffer): ULong = lift(buf.getLong())

    override fun lower(value: ULong): Long = value.toLong()

    override fun write(value: ULong, buf: ByteBuffer) {
        buf.putLong(value.toLong())
    }
}
