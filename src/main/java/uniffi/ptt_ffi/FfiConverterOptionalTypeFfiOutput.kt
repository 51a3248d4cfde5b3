/*
 * Converts an optional FfiOutput as one tag byte,
 * 0 for null and 1 for present, followed by the value when present.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeFfiOutput: FfiConverterRustBuffer<FfiOutput?> {
    override fun read(buf: ByteBuffer): FfiOutput? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeFfiOutput.read(buf)
    }

    override fun allocationSize(value: FfiOutput?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeFfiOutput.allocationSize(value)
        }
    }

    override fun write(value: FfiOutput?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeFfiOutput.write(value, buf)
        }
    }
}
