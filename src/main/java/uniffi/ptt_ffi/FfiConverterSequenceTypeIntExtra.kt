/*
 * Converts a list of IntExtra as an i32 item count followed by each item in order.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeIntExtra: FfiConverterRustBuffer<List<IntExtra>> {
    override fun read(buf: ByteBuffer): List<IntExtra> {
        val len = buf.getInt()
        return List<IntExtra>(len) {
            FfiConverterTypeIntExtra.read(buf)
        }
    }

    override fun allocationSize(value: List<IntExtra>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeIntExtra.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<IntExtra>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeIntExtra.write(it, buf)
        }
    }
}
