/*
 * A converter whose native type is a RustBuffer: lifting reads the whole value out of the buffer
 * and frees it, lowering allocates a buffer and writes the value into it.
 */
package uniffi.ptt_ffi

// FfiConverter that uses `RustBuffer` as the FfiType
public interface FfiConverterRustBuffer<KotlinType>: FfiConverter<KotlinType, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue) = liftFromRustBuffer(value)
    override fun lower(value: KotlinType) = lowerIntoRustBuffer(value)
}
