/*
 * Converts SpeakerChunk records to and from a Rust buffer as the pcm byte array followed by the
 * realSamples UInt, with no tag. read and write must keep that order, and allocationSize sums both
 * field sizes.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

object FfiConverterTypeSpeakerChunk: FfiConverterRustBuffer<SpeakerChunk> {
    override fun read(buf: ByteBuffer): SpeakerChunk {
        return SpeakerChunk(
            FfiConverterByteArray.read(buf),
            FfiConverterUInt.read(buf),
        )
    }

    override fun allocationSize(value: SpeakerChunk) = (
            FfiConverterByteArray.allocationSize(value.pcm)
                + FfiConverterUInt.allocationSize(value.realSamples)
            )

    override fun write(value: SpeakerChunk, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.pcm, buf)
        FfiConverterUInt.write(value.realSamples, buf)
    }
}
