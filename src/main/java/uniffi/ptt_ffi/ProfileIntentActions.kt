/*
 * Every control-intent action string that the device profile matching this manufacturer and
 * model binds, with profileOverrides applied.
 */
package uniffi.ptt_ffi

fun `profileIntentActions`(`manufacturer`: kotlin.String, `model`: kotlin.String, `profileOverrides`: List<kotlin.String>): List<kotlin.String> {
    return FfiConverterSequenceString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_func_profile_intent_actions(
        FfiConverterString.lower(`manufacturer`),FfiConverterString.lower(`model`),FfiConverterSequenceString.lower(`profileOverrides`),_status)
}
    )
}
