/*
 * Lists the four device kinds; the empty companion object lets other code attach extension
 * functions to the type.
 */
package uniffi.ptt_ffi

enum class FfiDeviceKind {
    
    PHONE,
    RADIO,
    LINUX,
    REPEATER;
    companion object
}
