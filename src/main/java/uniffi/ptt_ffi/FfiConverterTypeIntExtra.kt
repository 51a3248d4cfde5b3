/*
 * Converts IntExtra records to and from a Rust buffer as a string name followed by an Int value,
 * with no tag; read, allocationSize and write all keep that field order.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

object FfiConverterTypeIntExtra: FfiConverterRustBuffer<IntExtra> {
    override fun read(buf: ByteBuffer): IntExtra {
        return IntExtra(
            FfiConverterString.read(buf),
            FfiConverterInt.read(buf),
        )
    }

    override fun allocationSize(value: IntExtra) = (
            FfiConverterString.allocationSize(value.name)
                + FfiConverterInt.allocationSize(value.value)
            )

    override fun write(value: IntExtra, buf: ByteBuffer) {
        FfiConverterString.write(value.name, buf)
        FfiConverterInt.write(value.value, buf)
    }
}
