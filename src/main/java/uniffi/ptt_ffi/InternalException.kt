/*
 * Unchecked exception that carries only a message string and no cause.
 */
package uniffi.ptt_ffi

public class InternalException(message: String) : Exception(message)
