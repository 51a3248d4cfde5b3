/*
 * Refuses a native library whose API checksums differ from the ones these bindings were made
 * for: each checksum function of the library must return the value written here.
 */
package uniffi.ptt_ffi

/**
 * Calls the checksum getters one after another in the order written and compares each result with
 * its expected value. The first mismatch throws, and the getters after it are never called. If
 * every getter matches, the function returns Unit and changes nothing, so calling it twice on the
 * same library gives the same outcome.
 */
@Suppress("UNUSED_PARAMETER")
internal fun uniffiCheckApiChecksums(lib: UniffiLib) {
    // Each getter's result is compared as a Short, so every expected Int literal is turned into a
    // Short with toShort, which keeps the low 16 bits. For example, 52899 is above 32767 and
    // becomes 52899 - 65536 = -12637, and the getter must return that same Short for the check to
    // pass.
    if (lib.uniffi_ptt_ffi_checksum_func_decode_voice_note_pcm() != 52899.toShort()) {
        // RuntimeException is unchecked and nothing here catches it, so it leaves this function
        // and reaches whoever called it. The message text is the same in every branch, so it does
        // not say which getter mismatched.
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // Same wrapping as above: 42810.toShort() is 42810 - 65536 = -22726, and that negative Short
    // is what the getter has to return.
    if (lib.uniffi_ptt_ffi_checksum_func_generate_identity() != 42810.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // 3482 is below 32768, so toShort leaves it as 3482. Only literals from 32768 to 65535 turn
    // negative in these checks.
    if (lib.uniffi_ptt_ffi_checksum_func_open_mesh_characteristic_uuid() != 3482.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // 36964 wraps to 36964 - 65536 = -28572. Comparing two Shorts compares the same 16 bits, so
    // the check holds whether those bits are read as signed or unsigned.
    if (lib.uniffi_ptt_ffi_checksum_func_open_mesh_new_identity() != 36964.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // 32714 sits just under the Short maximum of 32767, so it stays positive and unchanged after
    // toShort.
    if (lib.uniffi_ptt_ffi_checksum_func_open_mesh_service_uuid() != 32714.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // This getter belongs to the free function profile_intent_actions. The pttcore method with the
    // same name has its own getter and its own expected value, and each must match on its own.
    if (lib.uniffi_ptt_ffi_checksum_func_profile_intent_actions() != 56560.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // This is the last of the free-function getters. A library that fails any one of them throws
    // before the constructor and method getters below run.
    if (lib.uniffi_ptt_ffi_checksum_func_profile_is_radio() != 1578.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // Constructor getters come next, one per constructor, and are checked the same way as the
    // functions above.
    if (lib.uniffi_ptt_ffi_checksum_constructor_openmesh_new() != 16160.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // pttcore_new is checked separately from openmesh_new, so a match on one constructor says
    // nothing about the other.
    if (lib.uniffi_ptt_ffi_checksum_constructor_pttcore_new() != 10262.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // From here the getters cover openmesh methods, one getter per method, each compared against
    // its own fixed Short.
    if (lib.uniffi_ptt_ffi_checksum_method_openmesh_announce_now() != 27577.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_openmesh_leave() != 16768.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_openmesh_max_text_bytes() != 3377.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // 41577 wraps to 41577 - 65536 = -23959 when converted to Short.
    if (lib.uniffi_ptt_ffi_checksum_method_openmesh_my_id() != 41577.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_openmesh_nickname() != 1677.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // 35454 wraps to 35454 - 65536 = -30082 when converted to Short.
    if (lib.uniffi_ptt_ffi_checksum_method_openmesh_on_frame() != 35454.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_openmesh_peers() != 34318.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_openmesh_send_text() != 14695.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_openmesh_set_nickname() != 28672.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // This is the last openmesh method getter, and 36452 wraps to -29084. Passing every openmesh
    // check does not skip the pttcore checks that follow.
    if (lib.uniffi_ptt_ffi_checksum_method_openmesh_tick() != 36452.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // The pttcore method getters make up the longest run of checks. They are compared in the
    // written order, so a mismatch late in this run is found only after every earlier getter has
    // matched.
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_answer_call() != 28188.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_answer_roll_call() != 21248.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_apply_provision() != 54831.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_clear_user_location_mode() != 48876.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_create_group() != 5573.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_create_group_on_channel() != 25795.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_create_group_with_reach() != 5230.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_device_id() != 61333.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_device_profile_id() != 60491.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // 65363 is near the top of the unsigned 16-bit range, so it wraps to a small negative number:
    // 65363 - 65536 = -173.
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_end_call() != 65363.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_end_roll_call() != 63005.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // 58897 wraps to -6639. enroll and the enrollment check that follows are different methods
    // with different getters and expected values, so passing one does not cover the other.
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_enroll() != 58897.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_enrollment() != 18649.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_export_state() != 5397.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // fill_speaker and fill_speaker_bytes are separate methods, each with its own getter and
    // expected value, 30710 and 52990. The second wraps to -12546.
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_fill_speaker() != 30710.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_fill_speaker_bytes() != 52990.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_fingerprint() != 42919.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_free_relay() != 50465.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_groups() != 41929.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_identity_public_bytes() != 30145.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_import_descriptor() != 21112.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_input_ble_disconnect() != 1260.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_input_ble_mask() != 45522.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_input_intent() != 61398.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_input_key() != 54479.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_input_spp_line() != 61656.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_input_usb_report() != 64297.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_invite_link() != 11253.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_join() != 57101.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_leave_group() != 16848.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_location_gps_mode() != 20137.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_location_status() != 45217.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // 65085 wraps to 65085 - 65536 = -451. mesh_neighbour_down and the mesh_neighbour_up check
    // right after it are checked independently.
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_mesh_neighbour_down() != 65085.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_mesh_neighbour_up() != 5128.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // 38045 wraps to 38045 - 65536 = -27491.
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_next_wakeup_ms() != 38045.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_offline_trail_export() != 22718.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_offline_trail_import() != 37509.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_offline_trail_revision() != 33869.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_on_mesh_bytes() != 52980.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_on_relay_bytes() != 47710.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_on_relay_datagram() != 31764.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_pending_roll_call() != 60699.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_playing_group() != 58245.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // poll_event and poll_output, right after it, have separate getters and separate expected
    // values, 24011 and 41592. The second wraps to -23944.
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_poll_event() != 24011.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_poll_output() != 41592.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // This is the pttcore method getter, distinct from the free-function getter for
    // profile_intent_actions checked earlier. Its expected value, 13045, differs from that one's
    // 56560.
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_profile_intent_actions() != 13045.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // ptt2_down and ptt2_up are checked apart from the ptt_down and ptt_up getters that follow,
    // and all four must match.
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_ptt2_down() != 2488.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_ptt2_up() != 20913.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_ptt_down() != 46056.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_ptt_up() != 1153.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_push_mic() != 54861.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_push_mic_bytes() != 49597.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // relay_connected and relay_disconnected are checked as a pair of separate getters. 51366
    // wraps to 51366 - 65536 = -14170.
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_relay_connected() != 51366.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_relay_disconnected() != 24720.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_relay_on_alternate() != 31031.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_relay_target() != 24630.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // 965 is small and positive, so toShort leaves it unchanged.
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_relay_udp_active() != 965.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_remove_member() != 50700.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_request_call() != 31987.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_roll_call() != 64239.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_safety_answer_ok() != 21141.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_safety_status() != 5086.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_send_device() != 56534.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_send_private_text() != 8543.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_send_status() != 30950.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_send_text() != 5531.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_set_active_group() != 12790.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_set_battery() != 40365.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_set_device_hello() != 25941.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_set_free_relay() != 52072.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // set_location, set_location_inputs and set_location_local_time each have their own getter, so
    // a library must match all three values.
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_set_location() != 4039.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_set_location_inputs() != 58301.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_set_location_local_time() != 51221.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_set_priority_group() != 47884.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_set_ptt_answers_roll_call() != 4455.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // 61669 wraps to 61669 - 65536 = -3867.
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_set_relay_alternates() != 61669.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_set_safety_inputs() != 64590.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_set_scan() != 58425.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_set_secondary_group() != 14318.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_set_user_location_mode() != 41591.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_set_user_safety() != 12994.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_signed_descriptor() != 43799.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // The four sos method getters (ack, cancel, delivery and trigger) follow one after another,
    // each with its own expected value.
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_sos_ack() != 34378.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_sos_cancel() != 26371.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_sos_delivery() != 37037.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_sos_trigger() != 20011.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_start_roll_call() != 38816.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // Once this final getter matches, the function falls out of the last if and returns normally.
    // That is the only way to leave it without an exception.
    if (lib.uniffi_ptt_ffi_checksum_method_pttcore_tick() != 10496.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}
