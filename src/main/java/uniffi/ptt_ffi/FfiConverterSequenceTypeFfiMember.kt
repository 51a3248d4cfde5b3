/*
 * Converts a list of FfiMember as an i32 item count followed by each item in order.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeFfiMember: FfiConverterRustBuffer<List<FfiMember>> {
    override fun read(buf: ByteBuffer): List<FfiMember> {
        val len = buf.getInt()
        return List<FfiMember>(len) {
            FfiConverterTypeFfiMember.read(buf)
        }
    }

    override fun allocationSize(value: List<FfiMember>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeFfiMember.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<FfiMember>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeFfiMember.write(it, buf)
        }
    }
}
