/*
 * Encodes FfiMotion as a 4-byte Int equal to its ordinal plus one, so the first constant is
 * written as 1.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiMotion: FfiConverterRustBuffer<FfiMotion> {
    override fun read(buf: ByteBuffer) = try {
        // A tag of 0, or one past the last constant, falls outside values() and is rethrown as
        // RuntimeException.
        FfiMotion.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: FfiMotion) = 4UL

    override fun write(value: FfiMotion, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
