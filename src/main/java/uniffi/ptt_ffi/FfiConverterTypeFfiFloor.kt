/*
 * Encodes the floor state as a 4-byte tag: 1 is Idle, 2 Requesting, 3 Talking and 4 Receiving.
 * Only Receiving is followed by data, the sender name and then the verified flag, so read,
 * allocationSize and write must agree on these tags.
 */
package uniffi.ptt_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiFloor : FfiConverterRustBuffer<FfiFloor>{
    override fun read(buf: ByteBuffer): FfiFloor {
        // Any tag outside 1 to 4 means the buffer does not match what write produces, so decoding
        // stops with an exception instead of picking a state.
        return when(buf.getInt()) {
            1 -> FfiFloor.Idle
            2 -> FfiFloor.Requesting
            3 -> FfiFloor.Talking
            4 -> FfiFloor.Receiving(
                FfiConverterString.read(buf),
                FfiConverterBoolean.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Idle, Requesting and Talking take only the 4-byte tag, while Receiving adds the sizes of its
     * string and boolean.
     */
    override fun allocationSize(value: FfiFloor) = when(value) {
        is FfiFloor.Idle -> 4UL
        is FfiFloor.Requesting -> 4UL
        is FfiFloor.Talking -> 4UL
        is FfiFloor.Receiving -> (
            4UL
            + FfiConverterString.allocationSize(value.`senderName`)
            + FfiConverterBoolean.allocationSize(value.`verified`)
            )
    }

    override fun write(value: FfiFloor, buf: ByteBuffer) {
        when(value) {
            is FfiFloor.Idle -> {
                buf.putInt(1)
                Unit
            }
            is FfiFloor.Requesting -> {
                buf.putInt(2)
                Unit
            }
            is FfiFloor.Talking -> {
                buf.putInt(3)
                Unit
            }
            is FfiFloor.Receiving -> {
                buf.putInt(4)
                FfiConverterString.write(value.`senderName`, buf)
                FfiConverterBoolean.write(value.`verified`, buf)
                Unit
            }
        }
    }
}
