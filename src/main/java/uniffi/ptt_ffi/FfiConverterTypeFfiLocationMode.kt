/*
 * Encodes the location mode as a 4-byte integer equal to its ordinal plus one, and read reverses
 * this by indexing values(). Reordering the enum constants therefore changes what each stored
 * number means.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiLocationMode: FfiConverterRustBuffer<FfiLocationMode> {
    override fun read(buf: ByteBuffer) =
        try {
            FfiLocationMode.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

    override fun allocationSize(value: FfiLocationMode) = 4UL

    override fun write(value: FfiLocationMode, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
