/*
 * Converts an optional FfiMemberStatus as one tag byte,
 * 0 for null and 1 for present, followed by the value when present.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeFfiMemberStatus: FfiConverterRustBuffer<FfiMemberStatus?> {
    override fun read(buf: ByteBuffer): FfiMemberStatus? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeFfiMemberStatus.read(buf)
    }

    override fun allocationSize(value: FfiMemberStatus?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeFfiMemberStatus.allocationSize(value)
        }
    }

    override fun write(value: FfiMemberStatus?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeFfiMemberStatus.write(value, buf)
        }
    }
}
