/*
 * Converts an optional FfiLocation as one tag byte,
 * 0 for null and 1 for present, followed by the value when present.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeFfiLocation: FfiConverterRustBuffer<FfiLocation?> {
    override fun read(buf: ByteBuffer): FfiLocation? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeFfiLocation.read(buf)
    }

    override fun allocationSize(value: FfiLocation?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeFfiLocation.allocationSize(value)
        }
    }

    override fun write(value: FfiLocation?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeFfiLocation.write(value, buf)
        }
    }
}
