/*
 * Encodes the edition as a 4-byte integer equal to its ordinal plus one. The read method
 * subtracts one to index values(), and any out-of-range number raises RuntimeException.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiEdition: FfiConverterRustBuffer<FfiEdition> {
    override fun read(buf: ByteBuffer) =
        try {
            FfiEdition.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

    override fun allocationSize(value: FfiEdition) = 4UL

    override fun write(value: FfiEdition, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
