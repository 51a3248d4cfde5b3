/*
 * Converts an optional FfiLocationSchedule as one tag byte,
 * 0 for null and 1 for present, followed by the value when present.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeFfiLocationSchedule: FfiConverterRustBuffer<FfiLocationSchedule?> {
    override fun read(buf: ByteBuffer): FfiLocationSchedule? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeFfiLocationSchedule.read(buf)
    }

    override fun allocationSize(value: FfiLocationSchedule?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeFfiLocationSchedule.allocationSize(value)
        }
    }

    override fun write(value: FfiLocationSchedule?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeFfiLocationSchedule.write(value, buf)
        }
    }
}
