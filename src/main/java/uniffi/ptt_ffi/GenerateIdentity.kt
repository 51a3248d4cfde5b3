/*
 * Makes a new identity for PttCore: from seed when one is given, so the same seed gives the same
 * identity, otherwise from fresh randomness.
 */
package uniffi.ptt_ffi

fun `generateIdentity`(`seed`: kotlin.ByteArray?): kotlin.ByteArray {
    return FfiConverterByteArray.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_func_generate_identity(
        FfiConverterOptionalByteArray.lower(`seed`),_status)
}
    )
}
