/*
 * Converts a list of FfiOpenFrame as an i32 item count followed by each item in order.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

/**
 * Lowering goes through the inherited lowerIntoRustBuffer: allocationSize sizes the buffer, write
 * fills it, and the final write position becomes the buffer's len. Lifting reads the count and
 * that many FfiOpenFrame items, then throws if any bytes remain unread, and frees the buffer
 * either way.
 */
public object FfiConverterSequenceTypeFfiOpenFrame: FfiConverterRustBuffer<List<FfiOpenFrame>> {
    override fun read(buf: ByteBuffer): List<FfiOpenFrame> {
        val len = buf.getInt()
        return List<FfiOpenFrame>(len) {
            FfiConverterTypeFfiOpenFrame.read(buf)
        }
    }

    override fun allocationSize(value: List<FfiOpenFrame>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeFfiOpenFrame.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<FfiOpenFrame>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeFfiOpenFrame.write(it, buf)
        }
    }
}
