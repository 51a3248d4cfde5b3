/*
 * Converts an optional FfiLocationSample as one tag byte,
 * 0 for null and 1 for present, followed by the value when present.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeFfiLocationSample: FfiConverterRustBuffer<FfiLocationSample?> {
    override fun read(buf: ByteBuffer): FfiLocationSample? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeFfiLocationSample.read(buf)
    }

    override fun allocationSize(value: FfiLocationSample?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeFfiLocationSample.allocationSize(value)
        }
    }

    override fun write(value: FfiLocationSample?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeFfiLocationSample.write(value, buf)
        }
    }
}
