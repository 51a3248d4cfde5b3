/*
 * Three member roles; the empty companion object lets extension functions be attached to the type.
 */
package uniffi.ptt_ffi

/**
 * Member role.
 */
enum class FfiRole {
    MEMBER,
    SUPERVISOR,
    DISPATCHER;
    companion object
}
