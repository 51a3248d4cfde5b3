/*
 * Encodes FfiOpenOutput as a sequence of frames followed by a sequence of events, delegating each
 * list to its sequence converter; read, write and allocationSize all visit the two lists in that
 * order.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

object FfiConverterTypeFfiOpenOutput: FfiConverterRustBuffer<FfiOpenOutput> {
    override fun read(buf: ByteBuffer): FfiOpenOutput {
        // Frames must be read before events because the second sequence starts where the first
        // ends.
        return FfiOpenOutput(
            FfiConverterSequenceTypeFfiOpenFrame.read(buf),
            FfiConverterSequenceTypeFfiOpenEvent.read(buf),
        )
    }

    override fun allocationSize(value: FfiOpenOutput) = (
            FfiConverterSequenceTypeFfiOpenFrame.allocationSize(value.`frames`)
            + FfiConverterSequenceTypeFfiOpenEvent.allocationSize(value.`events`)
    )

    override fun write(value: FfiOpenOutput, buf: ByteBuffer) {
        FfiConverterSequenceTypeFfiOpenFrame.write(value.`frames`, buf)
        FfiConverterSequenceTypeFfiOpenEvent.write(value.`events`, buf)
    }
}
