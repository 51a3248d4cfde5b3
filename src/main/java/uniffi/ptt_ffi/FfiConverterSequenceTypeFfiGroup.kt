/*
 * Converts a list of FfiGroup as an i32 item count followed by each item in order.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeFfiGroup: FfiConverterRustBuffer<List<FfiGroup>> {
    override fun read(buf: ByteBuffer): List<FfiGroup> {
        val len = buf.getInt()
        return List<FfiGroup>(len) {
            FfiConverterTypeFfiGroup.read(buf)
        }
    }

    override fun allocationSize(value: List<FfiGroup>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeFfiGroup.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<FfiGroup>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeFfiGroup.write(it, buf)
        }
    }
}
