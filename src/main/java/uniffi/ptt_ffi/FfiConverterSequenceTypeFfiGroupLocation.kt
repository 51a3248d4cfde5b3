/*
 * Converts a list of FfiGroupLocation as an i32 item count followed by each item in order.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

/**
 * The size estimate is 4 bytes for the count plus the sum of each item's own allocationSize, so it
 * is only as large as FfiConverterTypeFfiGroupLocation's estimate allows. Reading builds the list
 * by calling that converter once per counted item, and each call consumes bytes from the shared
 * buffer position.
 */
public object FfiConverterSequenceTypeFfiGroupLocation: FfiConverterRustBuffer<List<FfiGroupLocation>> {
    override fun read(buf: ByteBuffer): List<FfiGroupLocation> {
        val len = buf.getInt()
        return List<FfiGroupLocation>(len) {
            FfiConverterTypeFfiGroupLocation.read(buf)
        }
    }

    override fun allocationSize(value: List<FfiGroupLocation>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeFfiGroupLocation.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<FfiGroupLocation>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeFfiGroupLocation.write(it, buf)
        }
    }
}
