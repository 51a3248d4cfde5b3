/*
 * Converts a list of Short as an i32 item count followed by each item in order.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterSequenceShort: FfiConverterRustBuffer<List<kotlin.Short>> {
    override fun read(buf: ByteBuffer): List<kotlin.Short> {
        val len = buf.getInt()
        return List<kotlin.Short>(len) {
            FfiConverterShort.read(buf)
        }
    }

    override fun allocationSize(value: List<kotlin.Short>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterShort.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<kotlin.Short>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterShort.write(it, buf)
        }
    }
}
