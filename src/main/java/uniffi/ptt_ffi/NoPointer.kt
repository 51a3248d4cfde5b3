/*
 * Singleton with no members, so it is told apart only by its identity.
 */
package uniffi.ptt_ffi

@Suppress("ClassName", "unused")
object NoPointer
