/*
 * Serializes the FfiOpenEvent sealed type as a four-byte variant tag (1 PeerUp, 2 PeerGone, 3
 * Message) followed by that variant's fields, each handled by its own converter. read switches on
 * the tag and pulls fields in declaration order. write emits the same tag and fields in the same
 * order. allocationSize sums the same pieces so a caller can size the buffer before write fills
 * it.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

object FfiConverterTypeFfiOpenEvent : FfiConverterRustBuffer<FfiOpenEvent>{
    override fun read(buf: ByteBuffer): FfiOpenEvent {
        // The tag is consumed first; the fields that follow are only meaningful after it, so
        // reading must never skip this step.
        return when(buf.getInt()) {
            // The nested peer is decoded by FfiConverterTypeFfiOpenPeer, which reads its two
            // strings from the same buffer position onward.
            1 -> FfiOpenEvent.PeerUp(
                FfiConverterTypeFfiOpenPeer.read(buf),
                )
            2 -> FfiOpenEvent.PeerGone(
                FfiConverterString.read(buf),
                )
            // Arguments are read positionally: fromId, nickname, text, timestampMs, verified,
            // mine, matching the order write uses below.
            3 -> FfiOpenEvent.Message(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterULong.read(buf),
                FfiConverterBoolean.read(buf),
                FfiConverterBoolean.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Each branch must count exactly the bytes write produces for that variant, or the buffer
     * sized from this total will be too small or leave slack.
     */
    override fun allocationSize(value: FfiOpenEvent): ULong = when(value) {
        is FfiOpenEvent.PeerUp -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterTypeFfiOpenPeer.allocationSize(value.peer)
        )
        is FfiOpenEvent.PeerGone -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.id)
        )
        is FfiOpenEvent.Message -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.fromId)
            + FfiConverterString.allocationSize(value.nickname)
            + FfiConverterString.allocationSize(value.text)
            + FfiConverterULong.allocationSize(value.timestampMs)
            + FfiConverterBoolean.allocationSize(value.verified)
            + FfiConverterBoolean.allocationSize(value.mine)
        )
    }

    /**
     * Tags written here must stay in step with the numbers read() switches on; changing one side
     * alone makes every event decode as the wrong variant or throw.
     */
    override fun write(value: FfiOpenEvent, buf: ByteBuffer) {
        when(value) {
            is FfiOpenEvent.PeerUp -> {
                buf.putInt(1)
                FfiConverterTypeFfiOpenPeer.write(value.peer, buf)
                Unit
            }
            is FfiOpenEvent.PeerGone -> {
                buf.putInt(2)
                FfiConverterString.write(value.id, buf)
                Unit
            }
            is FfiOpenEvent.Message -> {
                // Field order here is what read() relies on; swapping two string writes would
                // silently swap fromId, nickname or text on the other side.
                buf.putInt(3)
                FfiConverterString.write(value.fromId, buf)
                FfiConverterString.write(value.nickname, buf)
                FfiConverterString.write(value.text, buf)
                FfiConverterULong.write(value.timestampMs, buf)
                FfiConverterBoolean.write(value.verified, buf)
                FfiConverterBoolean.write(value.mine, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
