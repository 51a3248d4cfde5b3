/*
 * Encodes FfiRole as a fixed 4-byte Int tag equal to the ordinal plus one, so the first constant
 * is written as 1.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiRole : FfiConverterRustBuffer<FfiRole> {
    override fun read(buf: ByteBuffer) = try {
        // Out-of-range tags throw a RuntimeException.
        FfiRole.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: FfiRole) = 4UL

    override fun write(value: FfiRole, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
