/*
 * Converts a list of FfiOpenPeer as an i32 item count followed by each item in order.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

/**
 * Each item is sized, written and read by FfiConverterTypeFfiOpenPeer, so this converter only adds
 * the 4-byte count in front. Example: three peers whose converter reports 10 bytes each give an
 * allocation of 4 + 30 = 34 bytes.
 */
public object FfiConverterSequenceTypeFfiOpenPeer: FfiConverterRustBuffer<List<FfiOpenPeer>> {
    override fun read(buf: ByteBuffer): List<FfiOpenPeer> {
        val len = buf.getInt()
        return List<FfiOpenPeer>(len) {
            FfiConverterTypeFfiOpenPeer.read(buf)
        }
    }

    override fun allocationSize(value: List<FfiOpenPeer>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeFfiOpenPeer.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<FfiOpenPeer>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeFfiOpenPeer.write(it, buf)
        }
    }
}
