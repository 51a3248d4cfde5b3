/*
 * Wraps a native mesh object held behind a JNA pointer and forwards each method to a native
 * function, lowering Kotlin arguments with FfiConverter objects and lifting the returned value
 * back. Every method goes through callWithPointer, which raises callCounter so the native object
 * cannot be freed while a call runs, and hands the native function a cloned pointer. The counter
 * starts at 1 for the owner's reference. destroy or close drops that reference, and whichever
 * decrement reaches 0 runs the cleaner, which frees the native object once.
 */
package uniffi.ptt_ffi

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class OpenMesh : Disposable, AutoCloseable, OpenMeshInterface
{

    @Suppress("VARIABLE_IN_SINGLETON_WITHOUT_THREAD_LOCAL")
    companion object
{
    
}

    constructor(pointer: Pointer) {
        this.pointer = pointer
        // Registering with the cleaner ties freeing the native object to an explicit clean or to
        // collection of this wrapper, whichever comes first.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * This constructor instantiates an object with no connected Rust object. Any
     * attempt to actually use an object constructed this way will fail.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        this.pointer = null
        // The pointer is null here, so the registered action finds nothing to free, and any method
        // call stops at the non-null assertion in uniffiClonePointer.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    // The native constructor runs first, and its returned pointer goes to the primary constructor,
    // so cleaner registration happens only once a pointer exists.
    constructor(identity: kotlin.ByteArray, nickname: kotlin.String) :
        this(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_constructor_openmesh_new(
        FfiConverterByteArray.lower(identity),FfiConverterString.lower(nickname),_status)
}!!
        )

    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed = AtomicBoolean(false)
    // Starts at 1 for the owner's reference, and each in-flight call adds one; the object is freed
    // only when the count falls to 0.
    private val callCounter = AtomicLong(1)

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Reached only when no call is in flight; otherwise the last call to finish in
                // callWithPointer performs the clean.
                cleanable.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        // close and destroy release the same single reference, so using the object in a use block
        // has the same effect as calling destroy.
        this.destroy()
    }

    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // Example: after destroy with no calls in flight the counter is 0, so any later call
            // throws here instead of reaching freed native memory.
            if (c == 0L) {
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // If destroy ran during this call, this decrement from 1 to 0 is the one that
                // frees the native object.
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        override fun run() {
            // A null pointer, from the NoPointer constructor, makes this action do nothing.
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_free_openmesh(ptr, status)
                }
            }
        }
    }
    
    // Asks the native side for a new handle to the same object; callWithPointer passes this clone
    // to each native method instead of the stored pointer.
    fun uniffiClonePointer(): Pointer {
        return uniffiRustCall() { status ->
            UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_clone_openmesh(pointer!!, status)
        }!!
    }

    
    // As with the other FfiOpenOutput methods, the caller supplies the current time in
    // milliseconds, and the result is lifted only after callWithPointer has released its count.
    override fun `announceNow`(`nowMs`: kotlin.ULong, `linkCount`: kotlin.UInt): FfiOpenOutput =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_openmesh_announce_now(it,
        FfiConverterULong.lower(`nowMs`),FfiConverterUInt.lower(`linkCount`),_status)
}
        }.let {
            FfiConverterTypeFfiOpenOutput.lift(it)
        }
    

    
    override fun `leave`(`nowMs`: kotlin.ULong): FfiOpenOutput =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_openmesh_leave(it,
        FfiConverterULong.lower(`nowMs`),_status)
}
        }.let {
            FfiConverterTypeFfiOpenOutput.lift(it)
        }
    

    override fun `maxTextBytes`(): kotlin.UInt =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_openmesh_max_text_bytes(it,
        _status)
}
        }.let {
            FfiConverterUInt.lift(it)
        }
    

    override fun `myId`(): kotlin.String =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_openmesh_my_id(it,
        _status)
}
        }.let {
            FfiConverterString.lift(it)
        }
    

    override fun `nickname`(): kotlin.String =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_openmesh_nickname(it,
        _status)
}
        }.let {
            FfiConverterString.lift(it)
        }
    

    // link, bytes and nowMs are lowered in that order to match the native function's parameter
    // order.
    override fun `onFrame`(`link`: kotlin.ULong, `bytes`: kotlin.ByteArray, `nowMs`: kotlin.ULong): FfiOpenOutput =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_openmesh_on_frame(it,
        FfiConverterULong.lower(`link`),FfiConverterByteArray.lower(`bytes`),FfiConverterULong.lower(`nowMs`),_status)
}
        }.let {
            FfiConverterTypeFfiOpenOutput.lift(it)
        }
    

    override fun `peers`(`nowMs`: kotlin.ULong): List<FfiOpenPeer> =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_openmesh_peers(it,
        FfiConverterULong.lower(`nowMs`),_status)
}
        }.let {
            // The native side returns one sequence value, which this converter lifts into a Kotlin
            // list of FfiOpenPeer.
            FfiConverterSequenceTypeFfiOpenPeer.lift(it)
        }
    

    
    override fun `sendText`(`text`: kotlin.String, `nowMs`: kotlin.ULong): FfiOpenOutput =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_openmesh_send_text(it,
        FfiConverterString.lower(`text`),FfiConverterULong.lower(`nowMs`),_status)
}
        }.let {
            FfiConverterTypeFfiOpenOutput.lift(it)
        }
    

    // The native call returns nothing to lift, so no converter runs after callWithPointer.
    override fun `setNickname`(`nickname`: kotlin.String)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_openmesh_set_nickname(it,
        FfiConverterString.lower(`nickname`),_status)
}
    }
    

    
    override fun `tick`(`nowMs`: kotlin.ULong, `linkCount`: kotlin.UInt): FfiOpenOutput =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_openmesh_tick(it,
        FfiConverterULong.lower(`nowMs`),FfiConverterUInt.lower(`linkCount`),_status)
}
        }.let {
            FfiConverterTypeFfiOpenOutput.lift(it)
        }
    





}
