/*
 * Encodes FfiOpenPeer as two consecutive strings, id then nickname, and is reused by
 * FfiConverterTypeFfiOpenEvent for the PeerUp variant.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

object FfiConverterTypeFfiOpenPeer: FfiConverterRustBuffer<FfiOpenPeer> {
    override fun read(buf: ByteBuffer): FfiOpenPeer {
        // Positional construction: the first string read becomes id, the second nickname.
        return FfiOpenPeer(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: FfiOpenPeer) = (
            FfiConverterString.allocationSize(value.`id`)
            + FfiConverterString.allocationSize(value.`nickname`)
    )

    override fun write(value: FfiOpenPeer, buf: ByteBuffer) {
        FfiConverterString.write(value.`id`, buf)
        FfiConverterString.write(value.`nickname`, buf)
    }
}
