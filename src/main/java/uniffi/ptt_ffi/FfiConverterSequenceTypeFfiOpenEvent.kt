/*
 * Converts a list of FfiOpenEvent as an i32 item count followed by each item in order.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

/**
 * Read relies on the leading count to know how many FfiOpenEvent values to pull from the buffer,
 * so write must emit the count before the items and keep the items in the same order. An empty
 * list writes only the count 0, four bytes. Lifting frees the RustBuffer afterwards.
 */
public object FfiConverterSequenceTypeFfiOpenEvent: FfiConverterRustBuffer<List<FfiOpenEvent>> {
    override fun read(buf: ByteBuffer): List<FfiOpenEvent> {
        val len = buf.getInt()
        return List<FfiOpenEvent>(len) {
            FfiConverterTypeFfiOpenEvent.read(buf)
        }
    }

    override fun allocationSize(value: List<FfiOpenEvent>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeFfiOpenEvent.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<FfiOpenEvent>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeFfiOpenEvent.write(it, buf)
        }
    }
}
