/*
 * Converts an optional FfiSafetyPolicy as one tag byte,
 * 0 for null and 1 for present, followed by the value when present.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeFfiSafetyPolicy: FfiConverterRustBuffer<FfiSafetyPolicy?> {
    override fun read(buf: ByteBuffer): FfiSafetyPolicy? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeFfiSafetyPolicy.read(buf)
    }

    override fun allocationSize(value: FfiSafetyPolicy?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeFfiSafetyPolicy.allocationSize(value)
        }
    }

    override fun write(value: FfiSafetyPolicy?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeFfiSafetyPolicy.write(value, buf)
        }
    }
}
