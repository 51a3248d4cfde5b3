/*
 * Whether the device profile matching this manufacturer and model, with profileOverrides
 * applied, is a radio (a PTT handset) rather than a phone.
 */
package uniffi.ptt_ffi

fun `profileIsRadio`(`manufacturer`: kotlin.String, `model`: kotlin.String, `profileOverrides`: List<kotlin.String>): kotlin.Boolean {
    return FfiConverterBoolean.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_func_profile_is_radio(
        FfiConverterString.lower(`manufacturer`),FfiConverterString.lower(`model`),FfiConverterSequenceString.lower(`profileOverrides`),_status)
}
    )
}
