/*
 * Converts an optional FfiEvent as one tag byte,
 * 0 for null and 1 for present, followed by the value when present.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeFfiEvent: FfiConverterRustBuffer<FfiEvent?> {
    override fun read(buf: ByteBuffer): FfiEvent? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeFfiEvent.read(buf)
    }

    override fun allocationSize(value: FfiEvent?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeFfiEvent.allocationSize(value)
        }
    }

    override fun write(value: FfiEvent?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeFfiEvent.write(value, buf)
        }
    }
}
