/*
 * Decodes a received voice note into 16-bit little-endian mono PCM at 16 kHz, the form that
 * AudioEngine.playClip plays.
 */
package uniffi.ptt_ffi

fun `decodeVoiceNotePcm`(`note`: kotlin.ByteArray): kotlin.ByteArray {
    return FfiConverterByteArray.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_func_decode_voice_note_pcm(
        FfiConverterByteArray.lower(`note`),_status)
}
    )
}
