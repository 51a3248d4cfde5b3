/*
 * Converts a list of ByteArray as an i32 item count followed by each item in order.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

/**
 * Sizing, writing and reading share one layout, and each item read advances the same buffer
 * position, so items come back in the order they were written. Example: arrays of 3 and 5 bytes
 * need 4 + (4+3) + (4+5) = 20 bytes, and an empty list needs just 4.
 */
public object FfiConverterSequenceByteArray: FfiConverterRustBuffer<List<kotlin.ByteArray>> {
    override fun read(buf: ByteBuffer): List<kotlin.ByteArray> {
        val len = buf.getInt()
        return List<kotlin.ByteArray>(len) {
            FfiConverterByteArray.read(buf)
        }
    }

    override fun allocationSize(value: List<kotlin.ByteArray>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterByteArray.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<kotlin.ByteArray>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterByteArray.write(it, buf)
        }
    }
}
