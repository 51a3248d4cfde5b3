/*
 * The BLE characteristic UUID of the open mesh, as text.
 */
package uniffi.ptt_ffi

fun `openMeshCharacteristicUuid`(): kotlin.String {
    return FfiConverterString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_func_open_mesh_characteristic_uuid(
        _status)
}
    )
}
