/*
 * Wraps the native push-to-talk core held behind a JNA pointer, in the same way as OpenMesh: each
 * method goes through callWithPointer, hands the native function a cloned pointer, lowers its
 * arguments and lifts the result with FfiConverter objects. Methods declared to throw check the
 * call status with PttException's handler, so a native error arrives as a PttException.
 */
package uniffi.ptt_ffi

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * The core's foreign interface: inputs are pushed together with the caller's
 * monotonic `nowMs`, events and outputs are pulled via the `poll*` methods.
 */
open class PttCore : Disposable, AutoCloseable, PttCoreInterface
{

    // The companion object declares no members, so PttCore has no static factories here and
    // instances come only from the constructors below.
    @Suppress("VARIABLE_IN_SINGLETON_WITHOUT_THREAD_LOCAL")
    companion object
{
    
}

    // Wraps a native core handle that already exists. The cleaner action gets the bare pointer
    // rather than this, so registering does not keep the wrapper reachable. When the wrapper
    // becomes unreachable without destroy having run, the cleaner can still free the core.
    constructor(pointer: Pointer) {
        this.pointer = pointer
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * This constructor instantiates an object with no connected Rust object. Any
     * attempt to actually use an object constructed this way will fail.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        // The field is set to null before registering. The action built from it therefore holds
        // null, and its run does nothing. Any method call on such an object fails at pointer!!
        // inside uniffiClonePointer.
        this.pointer = null
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    // identity is the bytes from generateIdentity, state what exportState returned (or null for a
    // fresh core), and seed optional randomness for a reproducible core.
    @Throws(PttException::class)
    constructor(`config`: PttConfig, `identity`: kotlin.ByteArray, `state`: kotlin.ByteArray?, `seed`: kotlin.ByteArray?, `nowMs`: kotlin.ULong) :
        this(
    uniffiRustCallWithError(PttException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_constructor_pttcore_new(
        FfiConverterTypePttConfig.lower(`config`),FfiConverterByteArray.lower(`identity`),FfiConverterOptionalByteArray.lower(`state`),FfiConverterOptionalByteArray.lower(`seed`),FfiConverterULong.lower(`nowMs`),_status)
}!!
        )

    // This is null only after the NoPointer constructor and is never reassigned. The native core
    // is released through cleanable, not by clearing this field, so the field keeps its value even
    // after destroy.
    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    // This flag makes the destroy body run once. Without it, a second destroy would decrement
    // callCounter again and could free the core while a call is still using it.
    private val wasDestroyed = AtomicBoolean(false)
    // The counter starts at 1, which stands for the object's own reference, and each call in
    // flight adds one. Whichever path brings it to zero frees the core. For example, with two
    // calls running the counter is 3. Destroy makes it 2, and the calls finishing make it 1 and
    // then 0, and that second call runs clean.
    private val callCounter = AtomicLong(1)

    // On an idle object the counter goes from 1 to 0 and the core is freed at once. If calls are
    // running, freeing waits for the last of them. A second destroy fails the compare-and-set and
    // changes nothing.
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // This runs UniffiCleanAction, which frees the native core. From here on the
                // counter stays at 0, so callWithPointer throws IllegalStateException.
                cleanable.clean()
            }
        }
    }

    // Through AutoCloseable, close lets a use block free the core when the block ends.
    // @Synchronized only orders close calls among themselves. A direct destroy call is still
    // guarded by the atomic flag, not by this lock.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    // Every PttCore method runs its native call inside this block, so the core cannot be freed
    // while the call is in progress. Being inline, it returns the block's result unchanged.
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // A count of 0 means destroy has run and no call was left running, so the core is
            // already freed or being freed.
            if (c == 0L) {
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            // This guard stops c + 1 from wrapping around to a negative count, which would break
            // the zero test that decides when to free.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block receives a fresh clone from uniffiClonePointer, not the stored pointer.
            // Cloning sits inside the try, so if it throws, the finally still undoes the
            // increment.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // The count reaches zero here only if destroy ran while this call was in flight.
                // In that case this call, being the last to finish, frees the core.
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        /**
         * This is called through the Cleanable, either from destroy or from the last finishing
         * call. It can also run from the cleaner when the wrapper becomes unreachable, depending
         * on UniffiCleaner.
         */
        override fun run() {
            // A null pointer, as set by the NoPointer constructor, skips the native free entirely.
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_free_pttcore(ptr, status)
                }
            }
        }
    }

    // Asks the native side for another handle to the same core, and callWithPointer calls this
    // once per method call. Here pointer!! throws NullPointerException on a NoPointer object, and
    // the result is non-null-asserted with !!.
    fun uniffiClonePointer(): Pointer {
        return uniffiRustCall() { status ->
            UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_clone_pttcore(pointer!!, status)
        }!!
    }


    // The group bytes and nowMs are lowered and passed with the cloned handle. The call goes
    // through uniffiRustCall rather than the PttException handler, so this method declares no
    // PttException.
    override fun `answerCall`(`group`: kotlin.ByteArray, `nowMs`: kotlin.ULong)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_answer_call(it,
        FfiConverterByteArray.lower(`group`),FfiConverterULong.lower(`nowMs`),_status)
}
    }
    
    // Has the same shape as answerCall. It lowers group with FfiConverterByteArray and nowMs with
    // FfiConverterULong, and no result is lifted.
    override fun `answerRollCall`(`group`: kotlin.ByteArray, `nowMs`: kotlin.ULong)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_answer_roll_call(it,
        FfiConverterByteArray.lower(`group`),FfiConverterULong.lower(`nowMs`),_status)
}
    }
    
    // The native call returns a raw buffer, and FfiConverterTypeFfiProvisionResult lifts it only
    // after callWithPointer has released the counter. So a lift failure cannot hold the object
    // alive.
    @Throws(PttException::class)
    override fun `applyProvision`(`bundle`: kotlin.ByteArray, `nowMs`: kotlin.ULong): FfiProvisionResult =
        callWithPointer {
    uniffiRustCallWithError(PttException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_apply_provision(it,
        FfiConverterByteArray.lower(`bundle`),FfiConverterULong.lower(`nowMs`),_status)
}
        }.let {
            // Lifting happens outside callWithPointer, after the finally block has already
            // decremented the counter.
            FfiConverterTypeFfiProvisionResult.lift(it)
        }
    
    // Takes no nowMs, unlike most group operations. Only the group bytes are lowered.
    override fun `clearUserLocationMode`(`group`: kotlin.ByteArray)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_clear_user_location_mode(it,
        FfiConverterByteArray.lower(`group`),_status)
}
    }
    
    // On a native error the PttException handler throws and no bytes are lifted. On success the
    // returned buffer is lifted into a new ByteArray.
    @Throws(PttException::class)
    override fun `createGroup`(`name`: kotlin.String, `nowMs`: kotlin.ULong): kotlin.ByteArray =
        callWithPointer {
    uniffiRustCallWithError(PttException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_create_group(it,
        FfiConverterString.lower(`name`),FfiConverterULong.lower(`nowMs`),_status)
}
        }.let {
            FfiConverterByteArray.lift(it)
        }
    
    // A null channel is lowered by FfiConverterOptionalUByte as an absent value, and 7u is lowered
    // as present with 7.
    @Throws(PttException::class)
    override fun `createGroupOnChannel`(`name`: kotlin.String, `channel`: kotlin.UByte?, `nowMs`: kotlin.ULong): kotlin.ByteArray =
        callWithPointer {
    uniffiRustCallWithError(PttException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_create_group_on_channel(it,
        FfiConverterString.lower(`name`),FfiConverterOptionalUByte.lower(`channel`),FfiConverterULong.lower(`nowMs`),_status)
}
        }.let {
            FfiConverterByteArray.lift(it)
        }
    
    // Extends createGroupOnChannel with a Boolean extendedReach. The channel is still optional and
    // is lowered the same way.
    @Throws(PttException::class)
    override fun `createGroupWithReach`(`name`: kotlin.String, `channel`: kotlin.UByte?, `extendedReach`: kotlin.Boolean, `nowMs`: kotlin.ULong): kotlin.ByteArray =
        callWithPointer {
    uniffiRustCallWithError(PttException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_create_group_with_reach(it,
        FfiConverterString.lower(`name`),FfiConverterOptionalUByte.lower(`channel`),FfiConverterBoolean.lower(`extendedReach`),FfiConverterULong.lower(`nowMs`),_status)
}
        }.let {
            FfiConverterByteArray.lift(it)
        }
    
    // This getter takes no arguments beyond the handle. The bytes are lifted into a new ByteArray
    // on each call.
    override fun `deviceId`(): kotlin.ByteArray =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_device_id(it,
        _status)
}
        }.let {
            FfiConverterByteArray.lift(it)
        }
    
    // The result is lifted with FfiConverterString from the buffer the native side returns.
    override fun `deviceProfileId`(): kotlin.String =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_device_profile_id(it,
        _status)
}
        }.let {
            FfiConverterString.lift(it)
        }
    
    // This is not declared to throw PttException. Its native status is checked by uniffiRustCall
    // alone.
    override fun `endCall`(`group`: kotlin.ByteArray, `nowMs`: kotlin.ULong)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_end_call(it,
        FfiConverterByteArray.lower(`group`),FfiConverterULong.lower(`nowMs`),_status)
}
    }
    
    // Unlike endCall, this passes no nowMs.
    override fun `endRollCall`(`group`: kotlin.ByteArray)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_end_roll_call(it,
        FfiConverterByteArray.lower(`group`),_status)
}
    }
    
    // Returns nothing. A failed enrollment surfaces only as a PttException from the error handler,
    // and the later state can be read back through enrollment().
    @Throws(PttException::class)
    override fun `enroll`(`link`: kotlin.String, `nowMs`: kotlin.ULong)
        = 
    callWithPointer {
    uniffiRustCallWithError(PttException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_enroll(it,
        FfiConverterString.lower(`link`),FfiConverterULong.lower(`nowMs`),_status)
}
    }
    
    // The result is lifted with FfiConverterTypeFfiEnrollment, which builds a fresh value on each
    // call.
    override fun `enrollment`(): FfiEnrollment =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_enrollment(it,
        _status)
}
        }.let {
            FfiConverterTypeFfiEnrollment.lift(it)
        }
    
    // The result is optional, so null is a normal outcome, and errors come as PttException
    // instead. The constructor's state parameter takes these bytes.
    @Throws(PttException::class)
    override fun `exportState`(): kotlin.ByteArray? =
        callWithPointer {
    uniffiRustCallWithError(PttException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_export_state(it,
        _status)
}
        }.let {
            // FfiConverterOptionalByteArray lifts an absent value to null and a present one to a
            // new ByteArray.
            FfiConverterOptionalByteArray.lift(it)
        }
    
    // samples is lowered as Int, and the reply is lifted into a List of Short by
    // FfiConverterSequenceShort.
    override fun `fillSpeaker`(`samples`: kotlin.Int, `nowMs`: kotlin.ULong): List<kotlin.Short> =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_fill_speaker(it,
        FfiConverterInt.lower(`samples`),FfiConverterULong.lower(`nowMs`),_status)
}
        }.let {
            FfiConverterSequenceShort.lift(it)
        }
    
    // Takes the same inputs as fillSpeaker but lifts the reply with FfiConverterTypeSpeakerChunk
    // instead of a Short list.
    override fun `fillSpeakerBytes`(`samples`: kotlin.Int, `nowMs`: kotlin.ULong): SpeakerChunk =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_fill_speaker_bytes(it,
        FfiConverterInt.lower(`samples`),FfiConverterULong.lower(`nowMs`),_status)
}
        }.let {
            FfiConverterTypeSpeakerChunk.lift(it)
        }
    
    // The result is lifted into a String with FfiConverterString and takes no input.
    override fun `fingerprint`(): kotlin.String =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_fingerprint(it,
        _status)
}
        }.let {
            FfiConverterString.lift(it)
        }
    
    // This returns a String through FfiConverterString. setFreeRelay lowers a String to the
    // same-named native state.
    override fun `freeRelay`(): kotlin.String =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_free_relay(it,
        _status)
}
        }.let {
            FfiConverterString.lift(it)
        }
    
    // FfiConverterSequenceTypeFfiGroup lifts the reply into a new list. Changing that list does
    // not reach the core.
    override fun `groups`(): List<FfiGroup> =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_groups(it,
        _status)
}
        }.let {
            FfiConverterSequenceTypeFfiGroup.lift(it)
        }
    
    // The bytes are lifted into a new ByteArray on every call.
    override fun `identityPublicBytes`(): kotlin.ByteArray =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_identity_public_bytes(it,
        _status)
}
        }.let {
            FfiConverterByteArray.lift(it)
        }
    
    // The signedDescriptor bytes and nowMs are lowered. The returned bytes are lifted through
    // FfiConverterByteArray with no PttException path.
    override fun `importDescriptor`(`signedDescriptor`: kotlin.ByteArray, `nowMs`: kotlin.ULong): kotlin.ByteArray =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_import_descriptor(it,
        FfiConverterByteArray.lower(`signedDescriptor`),FfiConverterULong.lower(`nowMs`),_status)
}
        }.let {
            FfiConverterByteArray.lift(it)
        }
    
    // Only nowMs is passed. Like the other input methods it returns no lifted value.
    override fun `inputBleDisconnect`(`nowMs`: kotlin.ULong)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_input_ble_disconnect(it,
        FfiConverterULong.lower(`nowMs`),_status)
}
    }
    
    // mask is a signed Kotlin Byte, lowered with FfiConverterByte.
    override fun `inputBleMask`(`mask`: kotlin.Byte, `nowMs`: kotlin.ULong)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_input_ble_mask(it,
        FfiConverterByte.lower(`mask`),FfiConverterULong.lower(`nowMs`),_status)
}
    }
    
    // FfiConverterSequenceTypeIntExtra lowers the extras list. An empty list is still lowered and
    // passed.
    override fun `inputIntent`(`action`: kotlin.String, `extras`: List<IntExtra>, `nowMs`: kotlin.ULong)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_input_intent(it,
        FfiConverterString.lower(`action`),FfiConverterSequenceTypeIntExtra.lower(`extras`),FfiConverterULong.lower(`nowMs`),_status)
}
    }
    
    // code is lowered as Int and down as Boolean, each through its own converter.
    override fun `inputKey`(`code`: kotlin.Int, `down`: kotlin.Boolean, `nowMs`: kotlin.ULong)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_input_key(it,
        FfiConverterInt.lower(`code`),FfiConverterBoolean.lower(`down`),FfiConverterULong.lower(`nowMs`),_status)
}
    }
    
    // The line is lowered as a String for the native SPP input handler.
    override fun `inputSppLine`(`line`: kotlin.String, `nowMs`: kotlin.ULong)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_input_spp_line(it,
        FfiConverterString.lower(`line`),FfiConverterULong.lower(`nowMs`),_status)
}
    }
    
    // Both code and state are signed Bytes lowered with FfiConverterByte.
    override fun `inputUsbReport`(`code`: kotlin.Byte, `state`: kotlin.Byte, `nowMs`: kotlin.ULong)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_input_usb_report(it,
        FfiConverterByte.lower(`code`),FfiConverterByte.lower(`state`),FfiConverterULong.lower(`nowMs`),_status)
}
    }
    
    // The reply is lifted with FfiConverterString, and errors are not mapped to PttException.
    override fun `inviteLink`(`group`: kotlin.ByteArray): kotlin.String =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_invite_link(it,
        FfiConverterByteArray.lower(`group`),_status)
}
        }.let {
            FfiConverterString.lift(it)
        }
    
    // On success the native reply is lifted into ByteArray. Join errors throw PttException before
    // any lift happens.
    @Throws(PttException::class)
    override fun `join`(`invite`: kotlin.String, `nowMs`: kotlin.ULong): kotlin.ByteArray =
        callWithPointer {
    uniffiRustCallWithError(PttException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_join(it,
        FfiConverterString.lower(`invite`),FfiConverterULong.lower(`nowMs`),_status)
}
        }.let {
            FfiConverterByteArray.lift(it)
        }
    
    // Failures throw PttException. On success there is no value to lift.
    @Throws(PttException::class)
    override fun `leaveGroup`(`group`: kotlin.ByteArray, `nowMs`: kotlin.ULong)
        = 
    callWithPointer {
    uniffiRustCallWithError(PttException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_leave_group(it,
        FfiConverterByteArray.lower(`group`),FfiConverterULong.lower(`nowMs`),_status)
}
    }
    
    // FfiConverterTypeFfiGpsMode lifts the reply.
    override fun `locationGpsMode`(): FfiGpsMode =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_location_gps_mode(it,
        _status)
}
        }.let {
            FfiConverterTypeFfiGpsMode.lift(it)
        }
    
    // FfiConverterTypeFfiLocationStatus lifts the reply into a fresh value.
    override fun `locationStatus`(): FfiLocationStatus =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_location_status(it,
        _status)
}
        }.let {
            FfiConverterTypeFfiLocationStatus.lift(it)
        }
    
    // link is an Int and neighbour a ULong, each lowered separately.
    override fun `meshNeighbourDown`(`link`: kotlin.Int, `neighbour`: kotlin.ULong, `nowMs`: kotlin.ULong)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_mesh_neighbour_down(it,
        FfiConverterInt.lower(`link`),FfiConverterULong.lower(`neighbour`),FfiConverterULong.lower(`nowMs`),_status)
}
    }
    
    // Takes the same link and neighbour as meshNeighbourDown, plus maxFrameLen as a UInt.
    override fun `meshNeighbourUp`(`link`: kotlin.Int, `neighbour`: kotlin.ULong, `maxFrameLen`: kotlin.UInt, `nowMs`: kotlin.ULong)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_mesh_neighbour_up(it,
        FfiConverterInt.lower(`link`),FfiConverterULong.lower(`neighbour`),FfiConverterUInt.lower(`maxFrameLen`),FfiConverterULong.lower(`nowMs`),_status)
}
    }
    
    // FfiConverterOptionalULong lifts the reply, so an absent value comes back as null.
    override fun `nextWakeupMs`(): kotlin.ULong? =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_next_wakeup_ms(it,
        _status)
}
        }.let {
            FfiConverterOptionalULong.lift(it)
        }
    
    // The result is an optional String. Null is returned when the native side returns absent.
    override fun `offlineTrailExport`(): kotlin.String? =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_offline_trail_export(it,
        _status)
}
        }.let {
            FfiConverterOptionalString.lift(it)
        }
    
    // The json is lowered as a String. The Boolean result is lifted only if the PttException
    // handler did not throw.
    @Throws(PttException::class)
    override fun `offlineTrailImport`(`json`: kotlin.String): kotlin.Boolean =
        callWithPointer {
    uniffiRustCallWithError(PttException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_offline_trail_import(it,
        FfiConverterString.lower(`json`),_status)
}
        }.let {
            FfiConverterBoolean.lift(it)
        }
    
    // The reply is lifted as a ULong with no error mapping.
    override fun `offlineTrailRevision`(): kotlin.ULong =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_offline_trail_revision(it,
        _status)
}
        }.let {
            FfiConverterULong.lift(it)
        }
    
    // The bytes are lowered as a buffer together with link and neighbour, the same pair used by
    // the neighbour methods.
    override fun `onMeshBytes`(`link`: kotlin.Int, `neighbour`: kotlin.ULong, `bytes`: kotlin.ByteArray, `nowMs`: kotlin.ULong)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_on_mesh_bytes(it,
        FfiConverterInt.lower(`link`),FfiConverterULong.lower(`neighbour`),FfiConverterByteArray.lower(`bytes`),FfiConverterULong.lower(`nowMs`),_status)
}
    }
    
    // Relay bytes and nowMs are lowered with no result.
    override fun `onRelayBytes`(`bytes`: kotlin.ByteArray, `nowMs`: kotlin.ULong)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_on_relay_bytes(it,
        FfiConverterByteArray.lower(`bytes`),FfiConverterULong.lower(`nowMs`),_status)
}
    }
    
    // Takes the same argument shape as onRelayBytes but calls a separate native function for
    // datagrams.
    override fun `onRelayDatagram`(`bytes`: kotlin.ByteArray, `nowMs`: kotlin.ULong)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_on_relay_datagram(it,
        FfiConverterByteArray.lower(`bytes`),FfiConverterULong.lower(`nowMs`),_status)
}
    }
    
    // FfiConverterTypeFfiPendingRollCall lifts the reply, and it takes nowMs along with the group.
    override fun `pendingRollCall`(`group`: kotlin.ByteArray, `nowMs`: kotlin.ULong): FfiPendingRollCall =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_pending_roll_call(it,
        FfiConverterByteArray.lower(`group`),FfiConverterULong.lower(`nowMs`),_status)
}
        }.let {
            FfiConverterTypeFfiPendingRollCall.lift(it)
        }
    
    // FfiConverterOptionalByteArray lifts an absent reply to null.
    override fun `playingGroup`(): kotlin.ByteArray? =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_playing_group(it,
        _status)
}
        }.let {
            FfiConverterOptionalByteArray.lift(it)
        }
    
    // Returns null once the native side has no event queued. A caller loops until null to drain
    // the queue.
    override fun `pollEvent`(): FfiEvent? =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_poll_event(it,
        _status)
}
        }.let {
            FfiConverterOptionalTypeFfiEvent.lift(it)
        }
    
    // Like pollEvent, this is drained until null, and each output is lifted with
    // FfiConverterOptionalTypeFfiOutput.
    override fun `pollOutput`(): FfiOutput? =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_poll_output(it,
        _status)
}
        }.let {
            FfiConverterOptionalTypeFfiOutput.lift(it)
        }
    
    // This member takes no arguments and uses the core's own handle. The top-level
    // profileIntentActions takes manufacturer, model and overrides instead.
    override fun `profileIntentActions`(): List<kotlin.String> =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_profile_intent_actions(it,
        _status)
}
        }.let {
            FfiConverterSequenceString.lift(it)
        }
    
    // Only nowMs is lowered here. ptt2Up uses the same shape.
    override fun `ptt2Down`(`nowMs`: kotlin.ULong)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_ptt2_down(it,
        FfiConverterULong.lower(`nowMs`),_status)
}
    }
    
    // Takes nowMs only, with no lifted result.
    override fun `ptt2Up`(`nowMs`: kotlin.ULong)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_ptt2_up(it,
        FfiConverterULong.lower(`nowMs`),_status)
}
    }
    
    // Takes nowMs only. pttUp takes the same argument.
    override fun `pttDown`(`nowMs`: kotlin.ULong)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_ptt_down(it,
        FfiConverterULong.lower(`nowMs`),_status)
}
    }
    
    // Takes nowMs only, with no lifted result.
    override fun `pttUp`(`nowMs`: kotlin.ULong)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_ptt_up(it,
        FfiConverterULong.lower(`nowMs`),_status)
}
    }
    
    // FfiConverterSequenceShort lowers the pcm list, with each element converted.
    override fun `pushMic`(`pcm`: List<kotlin.Short>, `nowMs`: kotlin.ULong)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_push_mic(it,
        FfiConverterSequenceShort.lower(`pcm`),FfiConverterULong.lower(`nowMs`),_status)
}
    }
    
    // The pcm bytes go as one buffer through FfiConverterByteArray rather than element by element.
    override fun `pushMicBytes`(`pcm`: kotlin.ByteArray, `nowMs`: kotlin.ULong)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_push_mic_bytes(it,
        FfiConverterByteArray.lower(`pcm`),FfiConverterULong.lower(`nowMs`),_status)
}
    }
    
    // This can throw PttException, whereas relayDisconnected cannot.
    @Throws(PttException::class)
    override fun `relayConnected`(`nowMs`: kotlin.ULong)
        = 
    callWithPointer {
    uniffiRustCallWithError(PttException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_relay_connected(it,
        FfiConverterULong.lower(`nowMs`),_status)
}
    }
    
    // Status is checked with uniffiRustCall only.
    override fun `relayDisconnected`(`nowMs`: kotlin.ULong)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_relay_disconnected(it,
        FfiConverterULong.lower(`nowMs`),_status)
}
    }
    
    // FfiConverterBoolean lifts the reply.
    override fun `relayOnAlternate`(): kotlin.Boolean =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_relay_on_alternate(it,
        _status)
}
        }.let {
            FfiConverterBoolean.lift(it)
        }
    
    // The reply is lifted with FfiConverterString.
    override fun `relayTarget`(): kotlin.String =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_relay_target(it,
        _status)
}
        }.let {
            FfiConverterString.lift(it)
        }
    
    // FfiConverterBoolean lifts the reply.
    override fun `relayUdpActive`(): kotlin.Boolean =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_relay_udp_active(it,
        _status)
}
        }.let {
            FfiConverterBoolean.lift(it)
        }
    
    // Both the group and member byte arrays are lowered. Errors throw PttException.
    @Throws(PttException::class)
    override fun `removeMember`(`group`: kotlin.ByteArray, `member`: kotlin.ByteArray, `nowMs`: kotlin.ULong)
        = 
    callWithPointer {
    uniffiRustCallWithError(PttException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_remove_member(it,
        FfiConverterByteArray.lower(`group`),FfiConverterByteArray.lower(`member`),FfiConverterULong.lower(`nowMs`),_status)
}
    }
    
    // The peer bytes are lowered, and errors arrive as PttException.
    @Throws(PttException::class)
    override fun `requestCall`(`peer`: kotlin.ByteArray, `nowMs`: kotlin.ULong)
        = 
    callWithPointer {
    uniffiRustCallWithError(PttException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_request_call(it,
        FfiConverterByteArray.lower(`peer`),FfiConverterULong.lower(`nowMs`),_status)
}
    }
    
    // FfiConverterTypeFfiRollCall lifts the result after the error check passes.
    @Throws(PttException::class)
    override fun `rollCall`(`group`: kotlin.ByteArray): FfiRollCall =
        callWithPointer {
    uniffiRustCallWithError(PttException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_roll_call(it,
        FfiConverterByteArray.lower(`group`),_status)
}
        }.let {
            FfiConverterTypeFfiRollCall.lift(it)
        }
    
    // Only nowMs is lowered.
    override fun `safetyAnswerOk`(`nowMs`: kotlin.ULong)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_safety_answer_ok(it,
        FfiConverterULong.lower(`nowMs`),_status)
}
    }
    
    // FfiConverterTypeFfiSafetyStatus lifts the reply.
    override fun `safetyStatus`(): FfiSafetyStatus =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_safety_status(it,
        _status)
}
        }.let {
            FfiConverterTypeFfiSafetyStatus.lift(it)
        }
    
    // The json is lowered as a String, and the result is a Boolean with no PttException path.
    override fun `sendDevice`(`json`: kotlin.String): kotlin.Boolean =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_send_device(it,
        FfiConverterString.lower(`json`),_status)
}
        }.let {
            FfiConverterBoolean.lift(it)
        }
    
    // The peer, text and nowMs are lowered, and the returned number is lifted as ULong.
    @Throws(PttException::class)
    override fun `sendPrivateText`(`peer`: kotlin.ByteArray, `text`: kotlin.String, `nowMs`: kotlin.ULong): kotlin.ULong =
        callWithPointer {
    uniffiRustCallWithError(PttException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_send_private_text(it,
        FfiConverterByteArray.lower(`peer`),FfiConverterString.lower(`text`),FfiConverterULong.lower(`nowMs`),_status)
}
        }.let {
            FfiConverterULong.lift(it)
        }
    
    // code is a UByte lowered with FfiConverterUByte, and the result is lifted as ULong.
    @Throws(PttException::class)
    override fun `sendStatus`(`group`: kotlin.ByteArray, `code`: kotlin.UByte, `nowMs`: kotlin.ULong): kotlin.ULong =
        callWithPointer {
    uniffiRustCallWithError(PttException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_send_status(it,
        FfiConverterByteArray.lower(`group`),FfiConverterUByte.lower(`code`),FfiConverterULong.lower(`nowMs`),_status)
}
        }.let {
            FfiConverterULong.lift(it)
        }
    
    // Takes the group and text instead of sendPrivateText's peer. The result is still lifted as
    // ULong.
    @Throws(PttException::class)
    override fun `sendText`(`group`: kotlin.ByteArray, `text`: kotlin.String, `nowMs`: kotlin.ULong): kotlin.ULong =
        callWithPointer {
    uniffiRustCallWithError(PttException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_send_text(it,
        FfiConverterByteArray.lower(`group`),FfiConverterString.lower(`text`),FfiConverterULong.lower(`nowMs`),_status)
}
        }.let {
            FfiConverterULong.lift(it)
        }
    
    // The group bytes and nowMs are lowered with no result.
    override fun `setActiveGroup`(`group`: kotlin.ByteArray, `nowMs`: kotlin.ULong)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_set_active_group(it,
        FfiConverterByteArray.lower(`group`),FfiConverterULong.lower(`nowMs`),_status)
}
    }
    
    // A null pct is lowered as an absent value by FfiConverterOptionalUByte.
    override fun `setBattery`(`pct`: kotlin.UByte?)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_set_battery(it,
        FfiConverterOptionalUByte.lower(`pct`),_status)
}
    }
    
    // The json is lowered as a String with no result.
    override fun `setDeviceHello`(`json`: kotlin.String)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_set_device_hello(it,
        FfiConverterString.lower(`json`),_status)
}
    }
    
    // The url is lowered as a String, and freeRelay reads the String back.
    override fun `setFreeRelay`(`url`: kotlin.String)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_set_free_relay(it,
        FfiConverterString.lower(`url`),_status)
}
    }
    
    // FfiConverterTypeFfiLocation lowers the fix.
    override fun `setLocation`(`fix`: FfiLocation)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_set_location(it,
        FfiConverterTypeFfiLocation.lower(`fix`),_status)
}
    }
    
    // fix and battery are optional and lowered as absent when null. motion, charging and nowMs are
    // always present.
    override fun `setLocationInputs`(`fix`: FfiLocationSample?, `motion`: FfiMotion, `battery`: kotlin.UByte?, `charging`: kotlin.Boolean, `nowMs`: kotlin.ULong)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_set_location_inputs(it,
        FfiConverterOptionalTypeFfiLocationSample.lower(`fix`),FfiConverterTypeFfiMotion.lower(`motion`),FfiConverterOptionalUByte.lower(`battery`),FfiConverterBoolean.lower(`charging`),FfiConverterULong.lower(`nowMs`),_status)
}
    }
    
    // weekday is lowered as UByte and minuteOfDay as UShort.
    override fun `setLocationLocalTime`(`weekday`: kotlin.UByte, `minuteOfDay`: kotlin.UShort)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_set_location_local_time(it,
        FfiConverterUByte.lower(`weekday`),FfiConverterUShort.lower(`minuteOfDay`),_status)
}
    }
    
    // Only the group bytes are lowered.
    override fun `setPriorityGroup`(`group`: kotlin.ByteArray)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_set_priority_group(it,
        FfiConverterByteArray.lower(`group`),_status)
}
    }
    
    // The flag is lowered with FfiConverterBoolean.
    override fun `setPttAnswersRollCall`(`on`: kotlin.Boolean)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_set_ptt_answers_roll_call(it,
        FfiConverterBoolean.lower(`on`),_status)
}
    }
    
    // FfiConverterSequenceString lowers the list, and an empty list is passed as-is.
    override fun `setRelayAlternates`(`urls`: List<kotlin.String>)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_set_relay_alternates(it,
        FfiConverterSequenceString.lower(`urls`),_status)
}
    }
    
    // FfiConverterTypeFfiMotionEvent lowers the event together with nowMs.
    override fun `setSafetyInputs`(`event`: FfiMotionEvent, `nowMs`: kotlin.ULong)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_set_safety_inputs(it,
        FfiConverterTypeFfiMotionEvent.lower(`event`),FfiConverterULong.lower(`nowMs`),_status)
}
    }
    
    // The group and flag are lowered, and errors throw PttException.
    @Throws(PttException::class)
    override fun `setScan`(`group`: kotlin.ByteArray, `on`: kotlin.Boolean)
        = 
    callWithPointer {
    uniffiRustCallWithError(PttException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_set_scan(it,
        FfiConverterByteArray.lower(`group`),FfiConverterBoolean.lower(`on`),_status)
}
    }
    
    // Takes only the group bytes, like setPriorityGroup.
    override fun `setSecondaryGroup`(`group`: kotlin.ByteArray)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_set_secondary_group(it,
        FfiConverterByteArray.lower(`group`),_status)
}
    }
    
    // FfiConverterTypeFfiLocationMode lowers the mode. clearUserLocationMode takes the same group,
    // without a mode.
    @Throws(PttException::class)
    override fun `setUserLocationMode`(`group`: kotlin.ByteArray, `mode`: FfiLocationMode)
        = 
    callWithPointer {
    uniffiRustCallWithError(PttException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_set_user_location_mode(it,
        FfiConverterByteArray.lower(`group`),FfiConverterTypeFfiLocationMode.lower(`mode`),_status)
}
    }
    
    // FfiConverterTypeFfiSafetyPolicy lowers the policy.
    override fun `setUserSafety`(`policy`: FfiSafetyPolicy)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_set_user_safety(it,
        FfiConverterTypeFfiSafetyPolicy.lower(`policy`),_status)
}
    }
    
    // An absent reply comes back as null through FfiConverterOptionalByteArray.
    override fun `signedDescriptor`(`group`: kotlin.ByteArray): kotlin.ByteArray? =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_signed_descriptor(it,
        FfiConverterByteArray.lower(`group`),_status)
}
        }.let {
            FfiConverterOptionalByteArray.lift(it)
        }
    
    // from is lowered as bytes and sosId as UInt.
    override fun `sosAck`(`from`: kotlin.ByteArray, `sosId`: kotlin.UInt, `nowMs`: kotlin.ULong)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_sos_ack(it,
        FfiConverterByteArray.lower(`from`),FfiConverterUInt.lower(`sosId`),FfiConverterULong.lower(`nowMs`),_status)
}
    }
    
    // Only nowMs is lowered.
    override fun `sosCancel`(`nowMs`: kotlin.ULong)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_sos_cancel(it,
        FfiConverterULong.lower(`nowMs`),_status)
}
    }
    
    // FfiConverterTypeFfiSosDelivery lifts the reply.
    override fun `sosDelivery`(): FfiSosDelivery =
        callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_sos_delivery(it,
        _status)
}
        }.let {
            FfiConverterTypeFfiSosDelivery.lift(it)
        }
    
    // Only nowMs is lowered, with no result.
    override fun `sosTrigger`(`nowMs`: kotlin.ULong)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_sos_trigger(it,
        FfiConverterULong.lower(`nowMs`),_status)
}
    }
    
    // The returned UInt is lifted only after the PttException handler passes.
    @Throws(PttException::class)
    override fun `startRollCall`(`group`: kotlin.ByteArray, `nowMs`: kotlin.ULong): kotlin.UInt =
        callWithPointer {
    uniffiRustCallWithError(PttException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_start_roll_call(it,
        FfiConverterByteArray.lower(`group`),FfiConverterULong.lower(`nowMs`),_status)
}
        }.let {
            FfiConverterUInt.lift(it)
        }
    
    // This passes the caller's nowMs to the native tick. nextWakeupMs can be read to decide when
    // to call it next.
    override fun `tick`(`nowMs`: kotlin.ULong)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ptt_ffi_fn_method_pttcore_tick(it,
        FfiConverterULong.lower(`nowMs`),_status)
}
    }
    




}
