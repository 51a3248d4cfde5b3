/*
 * Encodes the device kind as a 4-byte integer equal to its ordinal plus one. The read method
 * subtracts one to index values(), and any out-of-range number raises RuntimeException.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiDeviceKind: FfiConverterRustBuffer<FfiDeviceKind> {
    override fun read(buf: ByteBuffer) =
        try {
            FfiDeviceKind.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

    override fun allocationSize(value: FfiDeviceKind) = 4UL

    override fun write(value: FfiDeviceKind, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
