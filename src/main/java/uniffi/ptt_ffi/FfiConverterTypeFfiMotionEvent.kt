/*
 * Converts FfiMotionEvent to and from a buffer as a four-byte int equal to the ordinal plus one,
 * so reordering the enum entries changes every value on the wire.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

object FfiConverterTypeFfiMotionEvent: FfiConverterRustBuffer<FfiMotionEvent> {
    override fun read(buf: ByteBuffer) = try {
        // A stored 1 maps back to index 0, and a stored 0 gives index -1, which lands in the catch
        // below.
        FfiMotionEvent.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: FfiMotionEvent) = 4UL

    override fun write(value: FfiMotionEvent, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
