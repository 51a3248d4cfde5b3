/*
 * Encodes FfiTransportState as a 4-byte integer equal to its ordinal plus one. On read, a value of
 * 0 or one above the entry count falls outside values() and becomes a RuntimeException.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiTransportState : FfiConverterRustBuffer<FfiTransportState> {
    override fun read(buf: ByteBuffer) = try {
        FfiTransportState.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: FfiTransportState) = 4UL

    override fun write(value: FfiTransportState, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
