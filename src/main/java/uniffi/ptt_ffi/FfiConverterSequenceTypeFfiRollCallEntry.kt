/*
 * Converts a list of FfiRollCallEntry as an i32 item count followed by each item in order.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

/**
 * The count comes from value.size when writing and from the buffer when reading. List(len) calls
 * the item reader once per index in ascending order, so entries keep their positions. If the
 * buffer holds more entries than the count says, the extra ones are not read and lifting fails on
 * the leftover bytes.
 */
public object FfiConverterSequenceTypeFfiRollCallEntry: FfiConverterRustBuffer<List<FfiRollCallEntry>> {
    override fun read(buf: ByteBuffer): List<FfiRollCallEntry> {
        val len = buf.getInt()
        return List<FfiRollCallEntry>(len) {
            FfiConverterTypeFfiRollCallEntry.read(buf)
        }
    }

    override fun allocationSize(value: List<FfiRollCallEntry>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeFfiRollCallEntry.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<FfiRollCallEntry>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeFfiRollCallEntry.write(it, buf)
        }
    }
}
