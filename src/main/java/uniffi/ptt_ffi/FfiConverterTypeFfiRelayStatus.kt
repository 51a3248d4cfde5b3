/*
 * Maps each FfiRelayStatus constant to a 4-byte Int equal to its ordinal plus one, and maps it
 * back; reordering the constants changes their values in the buffer.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiRelayStatus : FfiConverterRustBuffer<FfiRelayStatus> {
    override fun read(buf: ByteBuffer) = try {
        // A tag of 0 gives index -1 and throws.
        FfiRelayStatus.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: FfiRelayStatus) = 4UL

    override fun write(value: FfiRelayStatus, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
