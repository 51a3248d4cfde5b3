/*
 * Encodes FfiMoveState as a four-byte int holding ordinal plus one; read undoes the shift, so both
 * sides must list the variants in the same order.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

object FfiConverterTypeFfiMoveState: FfiConverterRustBuffer<FfiMoveState> {
    override fun read(buf: ByteBuffer) = try {
        // For example, a stored 3 selects values()[2], and any int outside 1..size raises the
        // index exception caught below.
        FfiMoveState.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: FfiMoveState) = 4UL

    override fun write(value: FfiMoveState, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
