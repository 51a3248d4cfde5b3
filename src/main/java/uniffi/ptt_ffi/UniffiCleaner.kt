/*
 * Registers a cleanup Runnable against a value and returns a Cleanable handle.
 */
package uniffi.ptt_ffi

public interface UniffiCleaner {
    public interface Cleanable {
        public fun clean()
    }

    public fun register(value: Any, cleanUpTask: Runnable): Cleanable

    public companion object
}
