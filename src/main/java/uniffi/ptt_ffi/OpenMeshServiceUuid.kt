/*
 * The BLE service UUID of the open mesh, as text.
 */
package uniffi.ptt_ffi

fun `openMeshServiceUuid`(): kotlin.String {
    return FfiConverterString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_func_open_mesh_service_uuid(
        _status)
}
    )
}
