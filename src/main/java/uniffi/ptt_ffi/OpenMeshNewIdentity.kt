/*
 * Makes a new identity for an OpenMesh node.
 */
package uniffi.ptt_ffi

fun `openMeshNewIdentity`(): kotlin.ByteArray {
    return FfiConverterByteArray.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_func_open_mesh_new_identity(
        _status)
}
    )
}
