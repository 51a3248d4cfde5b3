/*
 * Encodes FfiTone as a 4-byte integer equal to its ordinal plus one, so the first tone is sent as
 * 1. Reordering the entries changes the values sent.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiTone : FfiConverterRustBuffer<FfiTone> {
    override fun read(buf: ByteBuffer) = try {
        FfiTone.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: FfiTone) = 4UL

    override fun write(value: FfiTone, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
