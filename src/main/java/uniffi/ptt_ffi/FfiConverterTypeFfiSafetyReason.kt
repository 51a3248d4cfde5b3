/*
 * Encodes FfiSafetyReason as a 4-byte integer equal to its ordinal plus one, so the first entry is
 * sent as 1.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiSafetyReason : FfiConverterRustBuffer<FfiSafetyReason> {
    override fun read(buf: ByteBuffer) = try {
        // A value of 0 gives index -1, and a value above the entry count overflows the array. Both
        // cases become a RuntimeException.
        FfiSafetyReason.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: FfiSafetyReason) = 4UL

    override fun write(value: FfiSafetyReason, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
