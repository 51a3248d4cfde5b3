/*
 * Declares the JNA binding to the native ptt_ffi library, where each function in the interface is
 * resolved by its exact name to one exported native symbol. The companion object loads the library
 * once, on the first read of INSTANCE, and runs the contract-version and checksum checks on it
 * before any caller receives it. Object entries follow one pattern: a constructor or clone returns
 * a Pointer, the group's method entries take that Pointer as ptr, and a matching free entry takes
 * it back. Most entries end with a UniffiRustCallStatus that the callee receives by reference and
 * can write an outcome into. The remaining groups cover checksum queries, RustBuffer management
 * and per-type future polling.
 */
package uniffi.ptt_ffi

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

// Public interface members begin here.


    internal interface UniffiLib : Library {
        /**
         * The companion holds the two process-wide singletons, so every call site shares one
         * loaded library proxy and one cleaner, reached as UniffiLib.INSTANCE and
         * UniffiLib.CLEANER without needing an instance of the interface.
         */
        companion object {
            /**
             * Kotlin's default lazy is synchronized, so when several threads read this at once,
             * only the first runs the block and the rest wait for the same proxy. If the block
             * throws, from a failed load or a failed check, nothing is stored and the next read
             * runs the whole block again, including the load.
             */
            internal val INSTANCE: UniffiLib by lazy {
                // JNA binds each interface method by name when that method is first invoked, not
                // here, so a name that matches no exported symbol fails on its first call rather
                // than at load time.
                val lib =
                    Native.load<UniffiLib>(findLibraryName(componentName = "ptt_ffi"), UniffiLib::class.java)

                // Both checks are given the local lib before it is returned, so no caller can
                // obtain INSTANCE unless both have returned normally. An exception from either one
                // propagates out of the first INSTANCE read.
                uniffiCheckContractApiVersion(lib)
                // The checksum check runs after the contract-version check, so it is reached only
                // once the version check has returned normally.
                uniffiCheckApiChecksums(lib)
                // The last expression of the lazy block is the value stored and handed to every
                // later reader.
                lib
            }

            /**
             * The cleaner has its own lazy, so reading CLEANER never loads the native library, and
             * loading INSTANCE never creates the cleaner. Each starts on its own first use.
             */
            internal val CLEANER: UniffiCleaner by lazy {
                UniffiCleaner.create()
}
        }

    /**
     * JNA matches arguments by position and type only, so the backticked parameter names can be
     * renamed freely but their order cannot change. The return is nullable because JNA maps a NULL
     * native pointer to null.
     */
    fun uniffi_ptt_ffi_fn_clone_openmesh(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus,
    ): Pointer?
    fun uniffi_ptt_ffi_fn_free_openmesh(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Arguments typed RustBuffer.ByValue are copied onto the native call as whole structs instead
     * of being passed as a pointer to Kotlin-held memory.
     */
    fun uniffi_ptt_ffi_fn_constructor_openmesh_new(`identity`: RustBuffer.ByValue,`nickname`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): Pointer?
    fun uniffi_ptt_ffi_fn_method_openmesh_announce_now(`ptr`: Pointer,`nowMs`: Long,`linkCount`: Int,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Every entry that takes nowMs receives the time from the caller as a Long, so results that
     * depend on time follow whatever clock the caller passes in.
     */
    fun uniffi_ptt_ffi_fn_method_openmesh_leave(`ptr`: Pointer,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * The result comes back as a plain Int, so there is no RustBuffer to read for this entry.
     */
    fun uniffi_ptt_ffi_fn_method_openmesh_max_text_bytes(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus,
    ): Int
    fun uniffi_ptt_ffi_fn_method_openmesh_my_id(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_ptt_ffi_fn_method_openmesh_nickname(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * In this group link is a Long. The pttcore mesh entries below take link as an Int and
     * neighbour as a Long, so a value cannot be passed unchanged between the two groups without a
     * width conversion.
     */
    fun uniffi_ptt_ffi_fn_method_openmesh_on_frame(`ptr`: Pointer,`link`: Long,`bytes`: RustBuffer.ByValue,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_ptt_ffi_fn_method_openmesh_peers(`ptr`: Pointer,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_ptt_ffi_fn_method_openmesh_send_text(`ptr`: Pointer,`text`: RustBuffer.ByValue,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_ptt_ffi_fn_method_openmesh_set_nickname(`ptr`: Pointer,`nickname`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Like announce_now, this tick takes linkCount as an Int next to nowMs. The pttcore tick
     * further down takes only nowMs.
     */
    fun uniffi_ptt_ffi_fn_method_openmesh_tick(`ptr`: Pointer,`nowMs`: Long,`linkCount`: Int,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_ptt_ffi_fn_clone_pttcore(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus,
    ): Pointer?
    fun uniffi_ptt_ffi_fn_free_pttcore(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Four RustBuffer arguments come before nowMs. Because matching is positional, swapping two of
     * the buffers still compiles and still links, yet the native side receives the wrong contents.
     */
    fun uniffi_ptt_ffi_fn_constructor_pttcore_new(`config`: RustBuffer.ByValue,`identity`: RustBuffer.ByValue,`state`: RustBuffer.ByValue,`seed`: RustBuffer.ByValue,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Pointer?
    fun uniffi_ptt_ffi_fn_method_pttcore_answer_call(`ptr`: Pointer,`group`: RustBuffer.ByValue,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_answer_roll_call(`ptr`: Pointer,`group`: RustBuffer.ByValue,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_apply_provision(`ptr`: Pointer,`bundle`: RustBuffer.ByValue,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_ptt_ffi_fn_method_pttcore_clear_user_location_mode(`ptr`: Pointer,`group`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_create_group(`ptr`: Pointer,`name`: RustBuffer.ByValue,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_ptt_ffi_fn_method_pttcore_create_group_on_channel(`ptr`: Pointer,`name`: RustBuffer.ByValue,`channel`: RustBuffer.ByValue,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * extendedReach is a Byte. No signature in this interface uses Boolean, so every on/off style
     * argument and result crosses the boundary as a Byte.
     */
    fun uniffi_ptt_ffi_fn_method_pttcore_create_group_with_reach(`ptr`: Pointer,`name`: RustBuffer.ByValue,`channel`: RustBuffer.ByValue,`extendedReach`: Byte,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_ptt_ffi_fn_method_pttcore_device_id(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_ptt_ffi_fn_method_pttcore_device_profile_id(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_ptt_ffi_fn_method_pttcore_end_call(`ptr`: Pointer,`group`: RustBuffer.ByValue,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_end_roll_call(`ptr`: Pointer,`group`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_enroll(`ptr`: Pointer,`link`: RustBuffer.ByValue,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_enrollment(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_ptt_ffi_fn_method_pttcore_export_state(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Same parameters as fill_speaker_bytes below: samples is an Int count and the data returns in
     * a RustBuffer. The two entries differ only in the symbol they bind to.
     */
    fun uniffi_ptt_ffi_fn_method_pttcore_fill_speaker(`ptr`: Pointer,`samples`: Int,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_ptt_ffi_fn_method_pttcore_fill_speaker_bytes(`ptr`: Pointer,`samples`: Int,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_ptt_ffi_fn_method_pttcore_fingerprint(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_ptt_ffi_fn_method_pttcore_free_relay(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_ptt_ffi_fn_method_pttcore_groups(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_ptt_ffi_fn_method_pttcore_identity_public_bytes(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_ptt_ffi_fn_method_pttcore_import_descriptor(`ptr`: Pointer,`signedDescriptor`: RustBuffer.ByValue,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_ptt_ffi_fn_method_pttcore_input_ble_disconnect(`ptr`: Pointer,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_input_ble_mask(`ptr`: Pointer,`mask`: Byte,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_input_intent(`ptr`: Pointer,`action`: RustBuffer.ByValue,`extras`: RustBuffer.ByValue,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Here code is an Int, while input_usb_report takes code and state as Bytes. A code above 127
     * fits this entry but not the usb one. For example, 200 sent as a Byte arrives as -56.
     */
    fun uniffi_ptt_ffi_fn_method_pttcore_input_key(`ptr`: Pointer,`code`: Int,`down`: Byte,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_input_spp_line(`ptr`: Pointer,`line`: RustBuffer.ByValue,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_input_usb_report(`ptr`: Pointer,`code`: Byte,`state`: Byte,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_invite_link(`ptr`: Pointer,`group`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_ptt_ffi_fn_method_pttcore_join(`ptr`: Pointer,`invite`: RustBuffer.ByValue,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_ptt_ffi_fn_method_pttcore_leave_group(`ptr`: Pointer,`group`: RustBuffer.ByValue,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_location_gps_mode(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_ptt_ffi_fn_method_pttcore_location_status(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * The down entry takes link, neighbour and nowMs. The up entry below takes those same three
     * plus maxFrameLen between neighbour and nowMs.
     */
    fun uniffi_ptt_ffi_fn_method_pttcore_mesh_neighbour_down(`ptr`: Pointer,`link`: Int,`neighbour`: Long,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_mesh_neighbour_up(`ptr`: Pointer,`link`: Int,`neighbour`: Long,`maxFrameLen`: Int,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_next_wakeup_ms(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_ptt_ffi_fn_method_pttcore_offline_trail_export(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * A single Byte is the whole result here, while the export entry above returns a RustBuffer.
     */
    fun uniffi_ptt_ffi_fn_method_pttcore_offline_trail_import(`ptr`: Pointer,`json`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    /**
     * The revision is returned directly as a Long, with no buffer involved.
     */
    fun uniffi_ptt_ffi_fn_method_pttcore_offline_trail_revision(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus,
    ): Long
    fun uniffi_ptt_ffi_fn_method_pttcore_on_mesh_bytes(`ptr`: Pointer,`link`: Int,`neighbour`: Long,`bytes`: RustBuffer.ByValue,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_on_relay_bytes(`ptr`: Pointer,`bytes`: RustBuffer.ByValue,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_on_relay_datagram(`ptr`: Pointer,`bytes`: RustBuffer.ByValue,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_pending_roll_call(`ptr`: Pointer,`group`: RustBuffer.ByValue,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_ptt_ffi_fn_method_pttcore_playing_group(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_ptt_ffi_fn_method_pttcore_poll_event(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_ptt_ffi_fn_method_pttcore_poll_output(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_ptt_ffi_fn_method_pttcore_profile_intent_actions(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * The ptt2 and ptt entries come as down/up pairs that each take only nowMs. The native side
     * gets no argument saying which button was pressed, so the symbol itself carries that choice.
     */
    fun uniffi_ptt_ffi_fn_method_pttcore_ptt2_down(`ptr`: Pointer,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_ptt2_up(`ptr`: Pointer,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_ptt_down(`ptr`: Pointer,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_ptt_up(`ptr`: Pointer,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * push_mic and push_mic_bytes have identical signatures, each taking pcm as a RustBuffer. Only
     * the bound symbol decides how the buffer contents are read.
     */
    fun uniffi_ptt_ffi_fn_method_pttcore_push_mic(`ptr`: Pointer,`pcm`: RustBuffer.ByValue,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_push_mic_bytes(`ptr`: Pointer,`pcm`: RustBuffer.ByValue,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_relay_connected(`ptr`: Pointer,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_relay_disconnected(`ptr`: Pointer,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * This entry and relay_udp_active below report their results as a Byte, not as a buffer.
     */
    fun uniffi_ptt_ffi_fn_method_pttcore_relay_on_alternate(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    fun uniffi_ptt_ffi_fn_method_pttcore_relay_target(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_ptt_ffi_fn_method_pttcore_relay_udp_active(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    fun uniffi_ptt_ffi_fn_method_pttcore_remove_member(`ptr`: Pointer,`group`: RustBuffer.ByValue,`member`: RustBuffer.ByValue,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_request_call(`ptr`: Pointer,`peer`: RustBuffer.ByValue,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_roll_call(`ptr`: Pointer,`group`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_ptt_ffi_fn_method_pttcore_safety_answer_ok(`ptr`: Pointer,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_safety_status(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_ptt_ffi_fn_method_pttcore_send_device(`ptr`: Pointer,`json`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    /**
     * All three send entries return a Long directly. The private variant takes peer where the
     * others take group.
     */
    fun uniffi_ptt_ffi_fn_method_pttcore_send_private_text(`ptr`: Pointer,`peer`: RustBuffer.ByValue,`text`: RustBuffer.ByValue,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Long
    fun uniffi_ptt_ffi_fn_method_pttcore_send_status(`ptr`: Pointer,`group`: RustBuffer.ByValue,`code`: Byte,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Long
    fun uniffi_ptt_ffi_fn_method_pttcore_send_text(`ptr`: Pointer,`group`: RustBuffer.ByValue,`text`: RustBuffer.ByValue,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Long
    fun uniffi_ptt_ffi_fn_method_pttcore_set_active_group(`ptr`: Pointer,`group`: RustBuffer.ByValue,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * pct is passed as a RustBuffer, not as a number, so the caller must put it into a buffer in
     * whatever layout the native side reads.
     */
    fun uniffi_ptt_ffi_fn_method_pttcore_set_battery(`ptr`: Pointer,`pct`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_set_device_hello(`ptr`: Pointer,`json`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_set_free_relay(`ptr`: Pointer,`url`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_set_location(`ptr`: Pointer,`fix`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Three buffers come first, then charging as a Byte, then nowMs. This is the only entry that
     * mixes that many buffers with a flag byte.
     */
    fun uniffi_ptt_ffi_fn_method_pttcore_set_location_inputs(`ptr`: Pointer,`fix`: RustBuffer.ByValue,`motion`: RustBuffer.ByValue,`battery`: RustBuffer.ByValue,`charging`: Byte,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * minuteOfDay is a Short because a day has 1440 minutes, which is far above Byte's maximum of
     * 127 but well inside Short's 32767. weekday fits in a Byte.
     */
    fun uniffi_ptt_ffi_fn_method_pttcore_set_location_local_time(`ptr`: Pointer,`weekday`: Byte,`minuteOfDay`: Short,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_set_priority_group(`ptr`: Pointer,`group`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_set_ptt_answers_roll_call(`ptr`: Pointer,`on`: Byte,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_set_relay_alternates(`ptr`: Pointer,`urls`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_set_safety_inputs(`ptr`: Pointer,`event`: RustBuffer.ByValue,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_set_scan(`ptr`: Pointer,`group`: RustBuffer.ByValue,`on`: Byte,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_set_secondary_group(`ptr`: Pointer,`group`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_set_user_location_mode(`ptr`: Pointer,`group`: RustBuffer.ByValue,`mode`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_set_user_safety(`ptr`: Pointer,`policy`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_signed_descriptor(`ptr`: Pointer,`group`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_ptt_ffi_fn_method_pttcore_sos_ack(`ptr`: Pointer,`from`: RustBuffer.ByValue,`sosId`: Int,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_sos_cancel(`ptr`: Pointer,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_ptt_ffi_fn_method_pttcore_sos_delivery(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_ptt_ffi_fn_method_pttcore_sos_trigger(`ptr`: Pointer,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Returns an Int directly. The roll_call entry above returns a buffer for the same group
     * argument.
     */
    fun uniffi_ptt_ffi_fn_method_pttcore_start_roll_call(`ptr`: Pointer,`group`: RustBuffer.ByValue,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Int
    fun uniffi_ptt_ffi_fn_method_pttcore_tick(`ptr`: Pointer,`nowMs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * From here on the func entries take no ptr, so they can be called without first constructing
     * an object.
     */
    fun uniffi_ptt_ffi_fn_func_decode_voice_note_pcm(`note`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_ptt_ffi_fn_func_generate_identity(`seed`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * There are no real arguments, but the status parameter is still passed, so the callee can
     * report a failure.
     */
    fun uniffi_ptt_ffi_fn_func_open_mesh_characteristic_uuid(
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_ptt_ffi_fn_func_open_mesh_new_identity(
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_ptt_ffi_fn_func_open_mesh_service_uuid(
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_ptt_ffi_fn_func_profile_intent_actions(`manufacturer`: RustBuffer.ByValue,`model`: RustBuffer.ByValue,`profileOverrides`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Takes the same three buffers as profile_intent_actions above but returns a single Byte
     * instead of a buffer.
     */
    fun uniffi_ptt_ffi_fn_func_profile_is_radio(`manufacturer`: RustBuffer.ByValue,`model`: RustBuffer.ByValue,`profileOverrides`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    /**
     * The contract-version query takes no status argument at all, so the only thing it gives back
     * is the returned Int.
     */
    fun ffi_ptt_ffi_uniffi_contract_version(

    ): Int
    /**
     * Each checksum entry takes no arguments and returns a Short. There is one checksum per
     * function, constructor and method, named with the same suffix as the entry it pairs with.
     */
    fun uniffi_ptt_ffi_checksum_func_decode_voice_note_pcm(

    ): Short
    fun uniffi_ptt_ffi_checksum_func_generate_identity(

    ): Short
    fun uniffi_ptt_ffi_checksum_func_open_mesh_characteristic_uuid(

    ): Short
    fun uniffi_ptt_ffi_checksum_func_open_mesh_new_identity(

    ): Short
    fun uniffi_ptt_ffi_checksum_func_open_mesh_service_uuid(

    ): Short
    fun uniffi_ptt_ffi_checksum_func_profile_intent_actions(

    ): Short
    fun uniffi_ptt_ffi_checksum_func_profile_is_radio(

    ): Short
    /**
     * Constructor checksums are listed separately from method checksums, one for each of the two
     * object groups.
     */
    fun uniffi_ptt_ffi_checksum_constructor_openmesh_new(

    ): Short
    fun uniffi_ptt_ffi_checksum_constructor_pttcore_new(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_openmesh_announce_now(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_openmesh_leave(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_openmesh_max_text_bytes(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_openmesh_my_id(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_openmesh_nickname(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_openmesh_on_frame(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_openmesh_peers(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_openmesh_send_text(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_openmesh_set_nickname(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_openmesh_tick(

    ): Short
    /**
     * From here the pttcore method checksums follow in the same alphabetical order as the method
     * entries above.
     */
    fun uniffi_ptt_ffi_checksum_method_pttcore_answer_call(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_answer_roll_call(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_apply_provision(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_clear_user_location_mode(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_create_group(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_create_group_on_channel(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_create_group_with_reach(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_device_id(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_device_profile_id(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_end_call(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_end_roll_call(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_enroll(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_enrollment(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_export_state(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_fill_speaker(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_fill_speaker_bytes(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_fingerprint(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_free_relay(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_groups(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_identity_public_bytes(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_import_descriptor(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_input_ble_disconnect(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_input_ble_mask(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_input_intent(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_input_key(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_input_spp_line(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_input_usb_report(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_invite_link(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_join(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_leave_group(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_location_gps_mode(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_location_status(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_mesh_neighbour_down(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_mesh_neighbour_up(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_next_wakeup_ms(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_offline_trail_export(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_offline_trail_import(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_offline_trail_revision(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_on_mesh_bytes(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_on_relay_bytes(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_on_relay_datagram(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_pending_roll_call(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_playing_group(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_poll_event(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_poll_output(

    ): Short
    /**
     * This checksum belongs to the method form, which takes ptr. The func form, which takes
     * manufacturer, model and overrides, has its own checksum further up.
     */
    fun uniffi_ptt_ffi_checksum_method_pttcore_profile_intent_actions(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_ptt2_down(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_ptt2_up(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_ptt_down(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_ptt_up(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_push_mic(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_push_mic_bytes(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_relay_connected(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_relay_disconnected(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_relay_on_alternate(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_relay_target(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_relay_udp_active(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_remove_member(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_request_call(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_roll_call(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_safety_answer_ok(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_safety_status(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_send_device(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_send_private_text(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_send_status(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_send_text(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_set_active_group(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_set_battery(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_set_device_hello(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_set_free_relay(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_set_location(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_set_location_inputs(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_set_location_local_time(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_set_priority_group(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_set_ptt_answers_roll_call(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_set_relay_alternates(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_set_safety_inputs(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_set_scan(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_set_secondary_group(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_set_user_location_mode(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_set_user_safety(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_signed_descriptor(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_sos_ack(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_sos_cancel(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_sos_delivery(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_sos_trigger(

    ): Short
    fun uniffi_ptt_ffi_checksum_method_pttcore_start_roll_call(

    ): Short
    /**
     * This is the last checksum entry. The buffer-management entries follow.
     */
    fun uniffi_ptt_ffi_checksum_method_pttcore_tick(

    ): Short
    /**
     * size is a Long, so a requested length is not capped at Int's 2147483647 by the signature.
     */
    fun ffi_ptt_ffi_rustbuffer_alloc(`size`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Takes a ForeignBytes struct by value and returns a RustBuffer by value.
     */
    fun ffi_ptt_ffi_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * The buffer is passed by value, so this call receives a copy of the struct fields and does
     * not receive a Kotlin reference to them.
     */
    fun ffi_ptt_ffi_rustbuffer_free(`buf`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * buf is passed by value, so any change the callee makes can reach the caller only through the
     * RustBuffer this entry returns, never through the struct that was passed in.
     */
    fun ffi_ptt_ffi_rustbuffer_reserve(`buf`: RustBuffer.ByValue,`additional`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Each result type has four future entries keyed by the same Long handle. poll takes a
     * continuation callback plus a Long callbackData and has no status parameter.
     */
    fun ffi_ptt_ffi_rust_future_poll_u8(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    /**
     * cancel and free take only the handle: no status and no result.
     */
    fun ffi_ptt_ffi_rust_future_cancel_u8(`handle`: Long,
    ): Unit
    fun ffi_ptt_ffi_rust_future_free_u8(`handle`: Long,
    ): Unit
    /**
     * complete is the only one of the four future entries that takes a status. For u8 it returns a
     * Byte, so a native value of 200 is read back as -56 and needs `toInt() and 0xFF` to become
     * 200 again.
     */
    fun ffi_ptt_ffi_rust_future_complete_u8(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    fun ffi_ptt_ffi_rust_future_poll_i8(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_ptt_ffi_rust_future_cancel_i8(`handle`: Long,
    ): Unit
    fun ffi_ptt_ffi_rust_future_free_i8(`handle`: Long,
    ): Unit
    /**
     * The signed and unsigned 8-bit variants share the Byte return type, so only the entry name
     * tells how to read the top bit.
     */
    fun ffi_ptt_ffi_rust_future_complete_i8(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    fun ffi_ptt_ffi_rust_future_poll_u16(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_ptt_ffi_rust_future_cancel_u16(`handle`: Long,
    ): Unit
    fun ffi_ptt_ffi_rust_future_free_u16(`handle`: Long,
    ): Unit
    /**
     * The u16 result comes back as a Short, so 40000 reads as -25536 until it is widened with
     * `toInt() and 0xFFFF`.
     */
    fun ffi_ptt_ffi_rust_future_complete_u16(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Short
    fun ffi_ptt_ffi_rust_future_poll_i16(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_ptt_ffi_rust_future_cancel_i16(`handle`: Long,
    ): Unit
    fun ffi_ptt_ffi_rust_future_free_i16(`handle`: Long,
    ): Unit
    fun ffi_ptt_ffi_rust_future_complete_i16(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Short
    fun ffi_ptt_ffi_rust_future_poll_u32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_ptt_ffi_rust_future_cancel_u32(`handle`: Long,
    ): Unit
    fun ffi_ptt_ffi_rust_future_free_u32(`handle`: Long,
    ): Unit
    /**
     * The u32 and i32 variants both return an Int, so a u32 value above 2147483647 reads as a
     * negative number.
     */
    fun ffi_ptt_ffi_rust_future_complete_u32(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Int
    fun ffi_ptt_ffi_rust_future_poll_i32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_ptt_ffi_rust_future_cancel_i32(`handle`: Long,
    ): Unit
    fun ffi_ptt_ffi_rust_future_free_i32(`handle`: Long,
    ): Unit
    fun ffi_ptt_ffi_rust_future_complete_i32(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Int
    fun ffi_ptt_ffi_rust_future_poll_u64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_ptt_ffi_rust_future_cancel_u64(`handle`: Long,
    ): Unit
    fun ffi_ptt_ffi_rust_future_free_u64(`handle`: Long,
    ): Unit
    /**
     * The u64 result is a Long, so the u64 maximum reads as -1. `toULong()` recovers
     * 18446744073709551615.
     */
    fun ffi_ptt_ffi_rust_future_complete_u64(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Long
    fun ffi_ptt_ffi_rust_future_poll_i64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_ptt_ffi_rust_future_cancel_i64(`handle`: Long,
    ): Unit
    fun ffi_ptt_ffi_rust_future_free_i64(`handle`: Long,
    ): Unit
    fun ffi_ptt_ffi_rust_future_complete_i64(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Long
    fun ffi_ptt_ffi_rust_future_poll_f32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_ptt_ffi_rust_future_cancel_f32(`handle`: Long,
    ): Unit
    fun ffi_ptt_ffi_rust_future_free_f32(`handle`: Long,
    ): Unit
    /**
     * Floating-point results keep their own JNA types: Float here and Double for f64, with no
     * reinterpretation needed.
     */
    fun ffi_ptt_ffi_rust_future_complete_f32(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Float
    fun ffi_ptt_ffi_rust_future_poll_f64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_ptt_ffi_rust_future_cancel_f64(`handle`: Long,
    ): Unit
    fun ffi_ptt_ffi_rust_future_free_f64(`handle`: Long,
    ): Unit
    fun ffi_ptt_ffi_rust_future_complete_f64(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Double
    fun ffi_ptt_ffi_rust_future_poll_pointer(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_ptt_ffi_rust_future_cancel_pointer(`handle`: Long,
    ): Unit
    fun ffi_ptt_ffi_rust_future_free_pointer(`handle`: Long,
    ): Unit
    /**
     * The pointer variant hands back a raw JNA Pointer from complete.
     */
    fun ffi_ptt_ffi_rust_future_complete_pointer(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Pointer
    fun ffi_ptt_ffi_rust_future_poll_rust_buffer(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_ptt_ffi_rust_future_cancel_rust_buffer(`handle`: Long,
    ): Unit
    fun ffi_ptt_ffi_rust_future_free_rust_buffer(`handle`: Long,
    ): Unit
    /**
     * The rust_buffer variant returns the struct by value, just as the synchronous entries above
     * do.
     */
    fun ffi_ptt_ffi_rust_future_complete_rust_buffer(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * The void group still has all four entries, so waiting on a future with no result uses the
     * same handle-based steps as the typed groups.
     */
    fun ffi_ptt_ffi_rust_future_poll_void(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_ptt_ffi_rust_future_cancel_void(`handle`: Long,
    ): Unit
    fun ffi_ptt_ffi_rust_future_free_void(`handle`: Long,
    ): Unit
    /**
     * complete returns Unit but still takes a status, which is the only channel through which this
     * entry can report an outcome.
     */
    fun ffi_ptt_ffi_rust_future_complete_void(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    }
