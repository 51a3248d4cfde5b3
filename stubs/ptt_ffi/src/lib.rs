//! Stand-in for the native push-to-talk core `ptt_ffi`, written from the callers of the app's
//! UniFFI binding (src/main/java/uniffi/ptt_ffi, loaded with JNA) and the app code that uses it.
//! It exports the C symbols the app calls, with UniFFI 0.28's call convention (contract 26) and
//! byte formats, and does the work of each member for real: no cryptography and no voice codec.
//! An identity is 64 random bytes, its public half is derived from it, "verified" means the
//! sender is a known member of the group, and voice travels as the 16 kHz PCM it was spoken in.
//!
//! Formats chosen here (other parts of the project rely on them):
//! - Device id: 8 bytes (the first 8 of the public identity bytes). In relay frames every device
//!   id and group id is its lowercase hex text: HELLO(hex device id, display name),
//!   JOIN / LEAVE(hex group id), GROUP(hex group id, payload), PEER(hex device id, payload).
//! - Relay datagrams (FfiOutput.RelayDatagram, to the relay URL's host and port number over UDP)
//!   carry one relay frame each: once the relay is READY the core sends HELLO(hex device id) and
//!   the ingress answers with the same (relayUdpActive true until the relay link drops); while
//!   active, live voice goes as GROUP datagrams (at most 1200 bytes), all else on the WebSocket.
//! - Payload inside GROUP / PEER frames, and the mesh frame itself: `kind, hops left, flags`
//!   (flags bit 0 = must not be dropped; set on everything but voice), then fields of u16
//!   big-endian length + bytes: group id (raw; empty for private texts and SOS acks), sender
//!   device id (raw), sender name, destination device id (empty = the whole group), then per
//!   kind (numbers big-endian): 1 announce(reply wanted 0/1) · 2 floor claim(burst u32) ·
//!   3 voice(burst u32, seq u32, PCM 16-bit LE) · 4 floor release(burst u32, frames u32) ·
//!   5 text(msg id u64, unix s u32, UTF-8) · 6 status(msg id, unix s, code u8) · 7 private
//!   text(msg id, unix s, UTF-8) · 8 receipt(msg id) · 9 leave() · 10 call(op) · 11 SOS(op, ...)
//!   · 12 roll call(op, id) · 13 location (see ops.rs and place.rs). Announce replies, private
//!   texts, receipts and acks go to one device (a PEER frame; on the mesh, the destination).
//!   The mesh floods payloads with a hop count; every link drops what it saw in the last 10 s.
//! - Invite link: `rptt://join#<hex>`, the hex of u8 version 1, group id, name, u8 edition,
//!   Option<u8> channel, u32 key epoch, bool extended reach, inviter device id, inviter name
//!   (UniFFI encoding: i32-length bytes/strings, big-endian).
//! - Voice note: `RVN1` + the burst's PCM (16 kHz, 16-bit LE mono).
//! - Provisioning bundle and exported state: see ops.rs `apply_provision` and core.rs `export`;
//!   enrollment's DEVICE frames: org.rs; OpenMesh frames: openmesh.rs.

mod core;
mod openmesh;
mod ops;
mod org;
mod place;
mod talk;
mod wire;

use crate::core::{err, Core, PttError, BAD_ARGUMENT};
use crate::wire::{derive, random, R, W};
use std::ffi::c_void;
use std::mem::ManuallyDrop;
use std::panic::{catch_unwind, AssertUnwindSafe};
use std::sync::{Arc, Mutex};

#[repr(C)]
pub struct RustBuffer { capacity: i64, len: i64, data: *mut u8 }

#[repr(C)]
pub struct ForeignBytes { len: i32, data: *const u8 }

#[repr(C)]
pub struct CallStatus { code: i8, error_buf: RustBuffer }

impl RustBuffer {
    fn new() -> RustBuffer { RustBuffer { capacity: 0, len: 0, data: std::ptr::null_mut() } }
    fn from_vec(mut v: Vec<u8>) -> RustBuffer {
        v.reserve(1); // never a dangling pointer: the binding rejects null data
        let mut v = ManuallyDrop::new(v);
        RustBuffer { capacity: v.capacity() as i64, len: v.len() as i64, data: v.as_mut_ptr() }
    }
    fn into_vec(self) -> Vec<u8> {
        if self.data.is_null() { return Vec::new() }
        unsafe { Vec::from_raw_parts(self.data, self.len as usize, self.capacity as usize) }
    }
}

/// Runs one call: a PttError becomes status 1 with its serialized form, a panic status 2.
fn call<T>(st: &mut CallStatus, dflt: T, f: impl FnOnce() -> Result<T, PttError>) -> T {
    match catch_unwind(AssertUnwindSafe(f)) {
        Ok(Ok(v)) => v,
        Ok(Err(PttError(tag, msg))) => {
            st.code = 1;
            st.error_buf = RustBuffer::from_vec(W::new().tag(tag).str(&msg).done());
            dflt
        }
        Err(p) => {
            let msg = p.downcast_ref::<&str>().map(|s| s.to_string()).or_else(|| p.downcast_ref::<String>().cloned());
            st.code = 2;
            st.error_buf = RustBuffer::from_vec(msg.unwrap_or_default().into_bytes());
            dflt
        }
    }
}

// Lifting arguments and lowering results.
fn parse<T>(b: RustBuffer, f: impl FnOnce(&mut R) -> Option<T>) -> Result<T, PttError> {
    let v = b.into_vec();
    let mut r = R::new(&v);
    match f(&mut r) { Some(x) if r.end() => Ok(x), _ => err(BAD_ARGUMENT, "malformed argument") }
}
fn bytes(b: RustBuffer) -> Result<Vec<u8>, PttError> { parse(b, |r| r.bytes()) }
fn string(b: RustBuffer) -> Result<String, PttError> { String::from_utf8(b.into_vec()).or(err(BAD_ARGUMENT, "bad UTF-8")) }
fn rb(f: impl FnOnce(&mut W)) -> RustBuffer { let mut w = W::new(); f(&mut w); RustBuffer::from_vec(w.done()) }
fn rb_bytes(v: &[u8]) -> RustBuffer { rb(|w| { w.bytes(v); }) }
fn rb_opt(v: Option<Vec<u8>>) -> RustBuffer {
    RustBuffer::from_vec(match v { None => vec![0], Some(x) => [&[1u8][..], &x].concat() })
}

type Handle = Mutex<Core>;

/// One exported PttCore method: the handle is a clone made for this call, consumed here.
macro_rules! method {
    ($name:ident($($a:ident: $t:ty),*) -> $ret:ty = $dflt:expr, |$c:ident| $body:expr) => {
        #[no_mangle]
        pub extern "C" fn $name(ptr: *const c_void, $($a: $t,)* st: &mut CallStatus) -> $ret {
            let arc = unsafe { Arc::from_raw(ptr as *const Handle) };
            call(st, $dflt, || {
                let mut guard = arc.lock().unwrap_or_else(|e| e.into_inner());
                let $c: &mut Core = &mut guard;
                $body
            })
        }
    };
}

#[no_mangle]
pub extern "C" fn ffi_ptt_ffi_uniffi_contract_version() -> u32 { 26 }

#[no_mangle]
pub extern "C" fn ffi_ptt_ffi_rustbuffer_alloc(size: i64, st: &mut CallStatus) -> RustBuffer {
    call(st, RustBuffer::new(), || Ok(RustBuffer::from_vec(vec![0u8; size.max(0) as usize])))
}
#[no_mangle]
pub extern "C" fn ffi_ptt_ffi_rustbuffer_free(buf: RustBuffer, st: &mut CallStatus) { call(st, (), || { drop(buf.into_vec()); Ok(()) }) }
#[no_mangle]
pub extern "C" fn ffi_ptt_ffi_rustbuffer_from_bytes(b: ForeignBytes, st: &mut CallStatus) -> RustBuffer {
    call(st, RustBuffer::new(), || {
        let s = if b.data.is_null() || b.len <= 0 { &[][..] } else { unsafe { std::slice::from_raw_parts(b.data, b.len as usize) } };
        Ok(RustBuffer::from_vec(s.to_vec()))
    })
}
#[no_mangle]
pub extern "C" fn ffi_ptt_ffi_rustbuffer_reserve(buf: RustBuffer, additional: i64, st: &mut CallStatus) -> RustBuffer {
    call(st, RustBuffer::new(), || { let mut v = buf.into_vec(); v.reserve(additional.max(0) as usize); Ok(RustBuffer::from_vec(v)) })
}

// ---- top-level functions ----
#[no_mangle]
pub extern "C" fn uniffi_ptt_ffi_fn_func_generate_identity(seed: RustBuffer, st: &mut CallStatus) -> RustBuffer {
    call(st, RustBuffer::new(), || {
        let seed = parse(seed, |r| r.opt(|r| r.bytes()))?;
        Ok(rb_bytes(&seed.map_or_else(|| random(64), |s| derive("rptt-identity", &s, 64))))
    })
}
#[no_mangle]
pub extern "C" fn uniffi_ptt_ffi_fn_func_decode_voice_note_pcm(note: RustBuffer, st: &mut CallStatus) -> RustBuffer {
    call(st, RustBuffer::new(), || Ok(rb_bytes(&talk::note_pcm(&bytes(note)?))))
}

// ---- the PttCore object ----
#[no_mangle]
pub extern "C" fn uniffi_ptt_ffi_fn_constructor_pttcore_new(
    config: RustBuffer, identity: RustBuffer, state: RustBuffer, seed: RustBuffer, _now_ms: i64, st: &mut CallStatus,
) -> *const c_void {
    call(st, std::ptr::null(), || {
        // PttConfig: displayName, deviceKind, trustedClock, relayUrl?, manufacturer, model,
        // profileOverrides, meshLinkMtuDefault.
        let (name, relay) = parse(config, |r| {
            let (name, _kind, _trusted, relay) = (r.str()?, r.i32()?, r.bool()?, r.opt(|r| r.str())?);
            let (_manufacturer, _model, _overrides, _mtu) = (r.str()?, r.str()?, r.seq(|r| r.str())?, r.u32()?);
            Some((name, relay))
        })?;
        let mut identity = bytes(identity)?;
        let state = parse(state, |r| r.opt(|r| r.bytes()))?;
        let seed = parse(seed, |r| r.opt(|r| r.bytes()))?;
        if identity.is_empty() {
            identity = seed.map_or_else(|| random(64), |s| derive("rptt-identity", &s, 64));
        } else if identity.len() != 64 {
            return err(BAD_ARGUMENT, "identity must be 64 bytes");
        }
        let mut core = Core::new(name, relay, &identity);
        if let Some(s) = state { core.restore(&s)? }
        Ok(Arc::into_raw(Arc::new(Mutex::new(core))) as *const c_void)
    })
}
#[no_mangle]
pub extern "C" fn uniffi_ptt_ffi_fn_clone_pttcore(ptr: *const c_void, st: &mut CallStatus) -> *const c_void {
    call(st, std::ptr::null(), || { unsafe { Arc::increment_strong_count(ptr as *const Handle) }; Ok(ptr) })
}
#[no_mangle]
pub extern "C" fn uniffi_ptt_ffi_fn_free_pttcore(ptr: *const c_void, st: &mut CallStatus) {
    call(st, (), || { drop(unsafe { Arc::from_raw(ptr as *const Handle) }); Ok(()) })
}

// Identity.
method!(uniffi_ptt_ffi_fn_method_pttcore_device_id() -> RustBuffer = RustBuffer::new(), |c| Ok(rb_bytes(&c.device)));
method!(uniffi_ptt_ffi_fn_method_pttcore_identity_public_bytes() -> RustBuffer = RustBuffer::new(), |c| Ok(rb_bytes(&c.public)));
method!(uniffi_ptt_ffi_fn_method_pttcore_fingerprint() -> RustBuffer = RustBuffer::new(), |c| Ok(RustBuffer::from_vec(c.fingerprint().into_bytes())));
method!(uniffi_ptt_ffi_fn_method_pttcore_export_state() -> RustBuffer = RustBuffer::new(), |c| Ok(rb_opt(Some(W::new().bytes(&c.export()).done()))));

// Groups.
method!(uniffi_ptt_ffi_fn_method_pttcore_create_group(name: RustBuffer, _now: i64) -> RustBuffer = RustBuffer::new(), |c| {
    Ok(rb_bytes(&c.create_group(&string(name)?, None, false)?))
});
method!(uniffi_ptt_ffi_fn_method_pttcore_create_group_on_channel(name: RustBuffer, channel: RustBuffer, _now: i64) -> RustBuffer = RustBuffer::new(), |c| {
    let ch = parse(channel, |r| r.opt(|r| r.u8()))?;
    Ok(rb_bytes(&c.create_group(&string(name)?, ch, false)?))
});
method!(uniffi_ptt_ffi_fn_method_pttcore_create_group_with_reach(name: RustBuffer, channel: RustBuffer, reach: i8, _now: i64) -> RustBuffer = RustBuffer::new(), |c| {
    let ch = parse(channel, |r| r.opt(|r| r.u8()))?;
    Ok(rb_bytes(&c.create_group(&string(name)?, ch, reach != 0)?))
});
method!(uniffi_ptt_ffi_fn_method_pttcore_groups() -> RustBuffer = RustBuffer::new(), |c| Ok(RustBuffer::from_vec(c.groups_bytes())));
method!(uniffi_ptt_ffi_fn_method_pttcore_invite_link(group: RustBuffer) -> RustBuffer = RustBuffer::new(), |c| {
    Ok(RustBuffer::from_vec(c.invite_link(&bytes(group)?).into_bytes()))
});
method!(uniffi_ptt_ffi_fn_method_pttcore_join(invite: RustBuffer, _now: i64) -> RustBuffer = RustBuffer::new(), |c| {
    Ok(rb_bytes(&c.join(&string(invite)?)?))
});
method!(uniffi_ptt_ffi_fn_method_pttcore_leave_group(group: RustBuffer, _now: i64) -> () = (), |c| c.leave_group(&bytes(group)?));
method!(uniffi_ptt_ffi_fn_method_pttcore_set_active_group(group: RustBuffer, _now: i64) -> () = (), |c| Ok(c.set_active(&bytes(group)?)));
method!(uniffi_ptt_ffi_fn_method_pttcore_set_secondary_group(group: RustBuffer) -> () = (), |c| Ok(c.designate(&bytes(group)?, false)));
method!(uniffi_ptt_ffi_fn_method_pttcore_set_priority_group(group: RustBuffer) -> () = (), |c| Ok(c.designate(&bytes(group)?, true)));
method!(uniffi_ptt_ffi_fn_method_pttcore_set_scan(group: RustBuffer, on: i8) -> () = (), |c| c.set_scan(&bytes(group)?, on != 0));

// Relay link.
method!(uniffi_ptt_ffi_fn_method_pttcore_relay_connected(now: i64) -> () = (), |c| Ok(c.relay_connected(now as u64)));
method!(uniffi_ptt_ffi_fn_method_pttcore_relay_disconnected(now: i64) -> () = (), |c| Ok(c.relay_disconnected(now as u64)));
method!(uniffi_ptt_ffi_fn_method_pttcore_on_relay_bytes(b: RustBuffer, now: i64) -> () = (), |c| Ok(c.on_relay_bytes(&bytes(b)?, now as u64)));
// A relay datagram carries one relay frame, as the WebSocket does.
method!(uniffi_ptt_ffi_fn_method_pttcore_on_relay_datagram(b: RustBuffer, now: i64) -> () = (), |c| Ok(c.on_relay_datagram(&bytes(b)?, now as u64)));
method!(uniffi_ptt_ffi_fn_method_pttcore_relay_target() -> RustBuffer = RustBuffer::new(), |c| Ok(RustBuffer::from_vec(c.relay_target().into_bytes())));
method!(uniffi_ptt_ffi_fn_method_pttcore_free_relay() -> RustBuffer = RustBuffer::new(), |c| Ok(RustBuffer::from_vec(c.free_relay.clone().into_bytes())));
method!(uniffi_ptt_ffi_fn_method_pttcore_set_free_relay(url: RustBuffer) -> () = (), |c| { c.free_relay = string(url)?; Ok(()) });
method!(uniffi_ptt_ffi_fn_method_pttcore_set_relay_alternates(urls: RustBuffer) -> () = (), |c| {
    Ok(c.set_alternates(parse(urls, |r| r.seq(|r| r.str()))?))
});
method!(uniffi_ptt_ffi_fn_method_pttcore_relay_on_alternate() -> i8 = 0, |c| Ok(c.on_alternate() as i8));
method!(uniffi_ptt_ffi_fn_method_pttcore_relay_udp_active() -> i8 = 0, |c| Ok(c.udp_up as i8));
method!(uniffi_ptt_ffi_fn_method_pttcore_set_device_hello(json: RustBuffer) -> () = (), |c| { c.hello = Some(string(json)?); Ok(()) });
method!(uniffi_ptt_ffi_fn_method_pttcore_send_device(json: RustBuffer) -> i8 = 0, |c| Ok(c.send_device(&string(json)?) as i8));

// Talk.
method!(uniffi_ptt_ffi_fn_method_pttcore_ptt_down(_now: i64) -> () = (), |c| Ok(c.ptt_down()));
method!(uniffi_ptt_ffi_fn_method_pttcore_ptt_up(_now: i64) -> () = (), |c| Ok(c.ptt_up()));
method!(uniffi_ptt_ffi_fn_method_pttcore_push_mic_bytes(pcm: RustBuffer, _now: i64) -> () = (), |c| Ok(c.push_mic(&bytes(pcm)?)));
method!(uniffi_ptt_ffi_fn_method_pttcore_fill_speaker_bytes(samples: i32, _now: i64) -> RustBuffer = RustBuffer::new(), |c| {
    let (pcm, real) = c.fill_speaker(samples.max(0) as usize);
    Ok(rb(|w| { w.bytes(&pcm).u32(real); }))
});
method!(uniffi_ptt_ffi_fn_method_pttcore_playing_group() -> RustBuffer = RustBuffer::new(), |c| {
    Ok(rb_opt(c.playing_group().map(|g| W::new().bytes(&g).done())))
});

// Texts.
method!(uniffi_ptt_ffi_fn_method_pttcore_send_text(group: RustBuffer, text: RustBuffer, _now: i64) -> u64 = 0, |c| {
    c.send_text(&bytes(group)?, &string(text)?)
});
method!(uniffi_ptt_ffi_fn_method_pttcore_send_status(group: RustBuffer, code: u8, _now: i64) -> u64 = 0, |c| c.send_status(&bytes(group)?, code));
method!(uniffi_ptt_ffi_fn_method_pttcore_send_private_text(peer: RustBuffer, text: RustBuffer, _now: i64) -> u64 = 0, |c| {
    c.send_private(&bytes(peer)?, &string(text)?)
});

// Queues and time.
method!(uniffi_ptt_ffi_fn_method_pttcore_poll_event() -> RustBuffer = RustBuffer::new(), |c| Ok(rb_opt(c.poll_event())));
method!(uniffi_ptt_ffi_fn_method_pttcore_poll_output() -> RustBuffer = RustBuffer::new(), |c| Ok(rb_opt(c.poll_output())));
method!(uniffi_ptt_ffi_fn_method_pttcore_tick(now: i64) -> () = (), |c| Ok(c.tick(now as u64)));
method!(uniffi_ptt_ffi_fn_method_pttcore_next_wakeup_ms() -> RustBuffer = RustBuffer::new(), |c| {
    Ok(rb_opt(c.next_wakeup().map(|t| t.to_be_bytes().to_vec())))
});

// Mesh links.
method!(uniffi_ptt_ffi_fn_method_pttcore_mesh_neighbour_up(link: i32, nb: i64, max: i32, _now: i64) -> () = (), |c| {
    Ok(c.neighbour_up(link as u32, nb as u64, max.max(0) as usize))
});
method!(uniffi_ptt_ffi_fn_method_pttcore_mesh_neighbour_down(link: i32, nb: i64, _now: i64) -> () = (), |c| Ok(c.neighbour_down(link as u32, nb as u64)));
method!(uniffi_ptt_ffi_fn_method_pttcore_on_mesh_bytes(link: i32, nb: i64, b: RustBuffer, now: i64) -> () = (), |c| {
    Ok(c.on_mesh_bytes(link as u32, nb as u64, &bytes(b)?, now as u64))
});

// Calls.
method!(uniffi_ptt_ffi_fn_method_pttcore_request_call(peer: RustBuffer, _now: i64) -> () = (), |c| c.request_call(&bytes(peer)?));
method!(uniffi_ptt_ffi_fn_method_pttcore_answer_call(group: RustBuffer, _now: i64) -> () = (), |c| Ok(c.answer_call(&bytes(group)?)));
method!(uniffi_ptt_ffi_fn_method_pttcore_end_call(group: RustBuffer, _now: i64) -> () = (), |c| Ok(c.end_call(&bytes(group)?)));

// SOS.
method!(uniffi_ptt_ffi_fn_method_pttcore_sos_trigger(now: i64) -> () = (), |c| Ok(c.sos_trigger(now as u64)));
method!(uniffi_ptt_ffi_fn_method_pttcore_sos_cancel(_now: i64) -> () = (), |c| Ok(c.sos_cancel()));
method!(uniffi_ptt_ffi_fn_method_pttcore_sos_ack(from: RustBuffer, id: i32, _now: i64) -> () = (), |c| Ok(c.sos_ack(&bytes(from)?, id as u32)));
method!(uniffi_ptt_ffi_fn_method_pttcore_sos_delivery() -> RustBuffer = RustBuffer::new(), |c| Ok(RustBuffer::from_vec(c.sos_delivery())));

// Roll call.
method!(uniffi_ptt_ffi_fn_method_pttcore_start_roll_call(group: RustBuffer, _now: i64) -> u32 = 0, |c| c.start_roll_call(&bytes(group)?));
method!(uniffi_ptt_ffi_fn_method_pttcore_answer_roll_call(group: RustBuffer, _now: i64) -> () = (), |c| Ok(c.answer_roll_call(&bytes(group)?)));
method!(uniffi_ptt_ffi_fn_method_pttcore_roll_call(group: RustBuffer) -> RustBuffer = RustBuffer::new(), |c| Ok(RustBuffer::from_vec(c.roll_call(&bytes(group)?)?)));
method!(uniffi_ptt_ffi_fn_method_pttcore_pending_roll_call(group: RustBuffer, _now: i64) -> RustBuffer = RustBuffer::new(), |c| {
    Ok(RustBuffer::from_vec(c.pending_roll_call(&bytes(group)?)))
});
method!(uniffi_ptt_ffi_fn_method_pttcore_end_roll_call(group: RustBuffer) -> () = (), |c| Ok(c.end_roll_call(&bytes(group)?)));
method!(uniffi_ptt_ffi_fn_method_pttcore_set_ptt_answers_roll_call(on: i8) -> () = (), |c| { c.ops.ptt_answers = on != 0; Ok(()) });

// Inputs.
method!(uniffi_ptt_ffi_fn_method_pttcore_input_key(_code: i32, down: i8, _now: i64) -> () = (), |c| Ok(c.input_key(down != 0)));
method!(uniffi_ptt_ffi_fn_method_pttcore_input_ble_mask(mask: u8, _now: i64) -> () = (), |c| Ok(c.input_ble_mask(mask)));
method!(uniffi_ptt_ffi_fn_method_pttcore_input_ble_disconnect(_now: i64) -> () = (), |c| Ok(c.input_ble_mask(0)));
method!(uniffi_ptt_ffi_fn_method_pttcore_input_spp_line(line: RustBuffer, _now: i64) -> () = (), |c| Ok(c.input_spp_line(&string(line)?)));
method!(uniffi_ptt_ffi_fn_method_pttcore_ptt2_down(_now: i64) -> () = (), |c| Ok(c.ptt2_down()));
method!(uniffi_ptt_ffi_fn_method_pttcore_ptt2_up(_now: i64) -> () = (), |c| Ok(c.ptt_up()));

// Location and safety.
fn arg_ok(v: Option<()>) -> Result<(), PttError> { v.ok_or(PttError(BAD_ARGUMENT, "malformed argument".into())) }
method!(uniffi_ptt_ffi_fn_method_pttcore_set_location(fix: RustBuffer) -> () = (), |c| arg_ok(c.set_location(&fix.into_vec())));
method!(uniffi_ptt_ffi_fn_method_pttcore_set_location_inputs(fix: RustBuffer, motion: RustBuffer, battery: RustBuffer, _charging: i8, now: i64) -> () = (), |c| {
    let (motion, battery) = (parse(motion, |r| r.i32())?, parse(battery, |r| r.opt(|r| r.u8()))?);
    arg_ok(c.set_location_inputs(&fix.into_vec(), motion, battery, now as u64))
});
method!(uniffi_ptt_ffi_fn_method_pttcore_set_battery(pct: RustBuffer) -> () = (), |c| Ok(c.set_battery(parse(pct, |r| r.opt(|r| r.u8()))?)));
method!(uniffi_ptt_ffi_fn_method_pttcore_set_location_local_time(weekday: u8, minute: u16) -> () = (), |c| { c.place.local_time = (weekday, minute); Ok(()) });
method!(uniffi_ptt_ffi_fn_method_pttcore_set_user_location_mode(group: RustBuffer, mode: RustBuffer) -> () = (), |c| {
    let mode = parse(mode, |r| r.i32().filter(|m| (1..=4).contains(m)))?;
    c.set_location_mode(&bytes(group)?, Some(mode))
});
method!(uniffi_ptt_ffi_fn_method_pttcore_clear_user_location_mode(group: RustBuffer) -> () = (), |c| c.set_location_mode(&bytes(group)?, None));
method!(uniffi_ptt_ffi_fn_method_pttcore_location_status() -> RustBuffer = RustBuffer::new(), |c| Ok(RustBuffer::from_vec(c.location_status())));
method!(uniffi_ptt_ffi_fn_method_pttcore_location_gps_mode() -> RustBuffer = RustBuffer::new(), |c| Ok(rb(|w| { w.tag(c.gps_mode()); })));
method!(uniffi_ptt_ffi_fn_method_pttcore_set_user_safety(policy: RustBuffer) -> () = (), |c| arg_ok(c.set_safety(&policy.into_vec())));
method!(uniffi_ptt_ffi_fn_method_pttcore_safety_status() -> RustBuffer = RustBuffer::new(), |c| Ok(RustBuffer::from_vec(c.safety_status())));
method!(uniffi_ptt_ffi_fn_method_pttcore_set_safety_inputs(event: RustBuffer, now: i64) -> () = (), |c| {
    Ok(c.safety_input(parse(event, |r| r.i32())?, now as u64))
});
method!(uniffi_ptt_ffi_fn_method_pttcore_safety_answer_ok(now: i64) -> () = (), |c| Ok(c.safety_ok(now as u64)));

// Enrollment, provisioning, the device profile.
method!(uniffi_ptt_ffi_fn_method_pttcore_enroll(link: RustBuffer, _now: i64) -> () = (), |c| c.enroll(&string(link)?));
method!(uniffi_ptt_ffi_fn_method_pttcore_enrollment() -> RustBuffer = RustBuffer::new(), |c| Ok(RustBuffer::from_vec(c.enrollment())));
method!(uniffi_ptt_ffi_fn_method_pttcore_apply_provision(bundle: RustBuffer, _now: i64) -> RustBuffer = RustBuffer::new(), |c| {
    Ok(RustBuffer::from_vec(c.apply_provision(&bytes(bundle)?)?))
});

/// A device counts as a radio when its profile overrides say so.
#[no_mangle]
pub extern "C" fn uniffi_ptt_ffi_fn_func_profile_is_radio(_manufacturer: RustBuffer, _model: RustBuffer, overrides: RustBuffer, st: &mut CallStatus) -> i8 {
    call(st, 0, || Ok(parse(overrides, |r| r.seq(|r| r.str()))?.iter().any(|o| o.trim().eq_ignore_ascii_case("radio")) as i8))
}

// ---- the OpenMesh object (public nearby chat) ----
type Open = Mutex<openmesh::OpenMesh>;
macro_rules! open_method {
    ($name:ident($($a:ident: $t:ty),*) -> $ret:ty = $dflt:expr, |$o:ident| $body:expr) => {
        #[no_mangle]
        pub extern "C" fn $name(ptr: *const c_void, $($a: $t,)* st: &mut CallStatus) -> $ret {
            let arc = unsafe { Arc::from_raw(ptr as *const Open) };
            call(st, $dflt, || {
                let mut guard = arc.lock().unwrap_or_else(|e| e.into_inner());
                let $o: &mut openmesh::OpenMesh = &mut guard;
                $body
            })
        }
    };
}
#[no_mangle]
pub extern "C" fn uniffi_ptt_ffi_fn_constructor_openmesh_new(identity: RustBuffer, nickname: RustBuffer, st: &mut CallStatus) -> *const c_void {
    call(st, std::ptr::null(), || {
        let o = openmesh::OpenMesh::new(&bytes(identity)?, string(nickname)?);
        Ok(Arc::into_raw(Arc::new(Mutex::new(o))) as *const c_void)
    })
}
#[no_mangle]
pub extern "C" fn uniffi_ptt_ffi_fn_clone_openmesh(ptr: *const c_void, st: &mut CallStatus) -> *const c_void {
    call(st, std::ptr::null(), || { unsafe { Arc::increment_strong_count(ptr as *const Open) }; Ok(ptr) })
}
#[no_mangle]
pub extern "C" fn uniffi_ptt_ffi_fn_free_openmesh(ptr: *const c_void, st: &mut CallStatus) {
    call(st, (), || { drop(unsafe { Arc::from_raw(ptr as *const Open) }); Ok(()) })
}
fn out(o: openmesh::Out) -> Result<RustBuffer, PttError> { Ok(RustBuffer::from_vec(o.bytes())) }
open_method!(uniffi_ptt_ffi_fn_method_openmesh_announce_now(now: i64, _links: i32) -> RustBuffer = RustBuffer::new(), |o| out(o.announce(now as u64)));
open_method!(uniffi_ptt_ffi_fn_method_openmesh_leave(now: i64) -> RustBuffer = RustBuffer::new(), |o| out(o.leave(now as u64)));
open_method!(uniffi_ptt_ffi_fn_method_openmesh_max_text_bytes() -> u32 = 0, |_o| Ok(openmesh::OpenMesh::max_text()));
open_method!(uniffi_ptt_ffi_fn_method_openmesh_my_id() -> RustBuffer = RustBuffer::new(), |o| Ok(RustBuffer::from_vec(o.my_id().into_bytes())));
open_method!(uniffi_ptt_ffi_fn_method_openmesh_nickname() -> RustBuffer = RustBuffer::new(), |o| Ok(RustBuffer::from_vec(o.nick.clone().into_bytes())));
open_method!(uniffi_ptt_ffi_fn_method_openmesh_set_nickname(nick: RustBuffer) -> () = (), |o| { o.nick = string(nick)?; Ok(()) });
open_method!(uniffi_ptt_ffi_fn_method_openmesh_on_frame(link: i64, b: RustBuffer, now: i64) -> RustBuffer = RustBuffer::new(), |o| {
    out(o.on_frame(link as u64, &bytes(b)?, now as u64))
});
open_method!(uniffi_ptt_ffi_fn_method_openmesh_peers(_now: i64) -> RustBuffer = RustBuffer::new(), |o| Ok(RustBuffer::from_vec(o.peers())));
open_method!(uniffi_ptt_ffi_fn_method_openmesh_send_text(text: RustBuffer, now: i64) -> RustBuffer = RustBuffer::new(), |o| out(o.send_text(&string(text)?, now as u64)));
open_method!(uniffi_ptt_ffi_fn_method_openmesh_tick(now: i64, links: i32) -> RustBuffer = RustBuffer::new(), |o| out(o.tick(now as u64, links as u32)));
#[no_mangle]
pub extern "C" fn uniffi_ptt_ffi_fn_func_open_mesh_new_identity(st: &mut CallStatus) -> RustBuffer { call(st, RustBuffer::new(), || Ok(rb_bytes(&random(64)))) }
#[no_mangle]
pub extern "C" fn uniffi_ptt_ffi_fn_func_open_mesh_service_uuid(st: &mut CallStatus) -> RustBuffer {
    call(st, RustBuffer::new(), || Ok(RustBuffer::from_vec(openmesh::SERVICE_UUID.into())))
}
#[no_mangle]
pub extern "C" fn uniffi_ptt_ffi_fn_func_open_mesh_characteristic_uuid(st: &mut CallStatus) -> RustBuffer {
    call(st, RustBuffer::new(), || Ok(RustBuffer::from_vec(openmesh::CHARACTERISTIC_UUID.into())))
}

/// Checksums the binding checks at load: the low 16 bits of FNV-1a-32 over the symbol's suffix.
const fn checksum(suffix: &str) -> u16 {
    let b = suffix.as_bytes();
    let (mut h, mut i) = (2166136261u32, 0);
    while i < b.len() {
        h = (h ^ b[i] as u32).wrapping_mul(16777619);
        i += 1;
    }
    h as u16
}

macro_rules! checksums {
    ($($s:ident)*) => {$(
        #[export_name = concat!("uniffi_ptt_ffi_checksum_", stringify!($s))]
        pub extern "C" fn $s() -> u16 { const V: u16 = checksum(stringify!($s)); V }
    )*};
}

mod checksums {
    use super::checksum;
    checksums! {
    func_decode_voice_note_pcm func_generate_identity func_open_mesh_characteristic_uuid
    func_open_mesh_new_identity func_open_mesh_service_uuid func_profile_intent_actions func_profile_is_radio
    constructor_openmesh_new constructor_pttcore_new method_openmesh_announce_now method_openmesh_leave
    method_openmesh_max_text_bytes method_openmesh_my_id method_openmesh_nickname method_openmesh_on_frame
    method_openmesh_peers method_openmesh_send_text method_openmesh_set_nickname method_openmesh_tick
    method_pttcore_answer_call method_pttcore_answer_roll_call method_pttcore_apply_provision
    method_pttcore_clear_user_location_mode method_pttcore_create_group method_pttcore_create_group_on_channel
    method_pttcore_create_group_with_reach method_pttcore_device_id method_pttcore_device_profile_id
    method_pttcore_end_call method_pttcore_end_roll_call method_pttcore_enroll
    method_pttcore_enrollment method_pttcore_export_state method_pttcore_fill_speaker
    method_pttcore_fill_speaker_bytes method_pttcore_fingerprint method_pttcore_free_relay
    method_pttcore_groups method_pttcore_identity_public_bytes method_pttcore_import_descriptor
    method_pttcore_input_ble_disconnect method_pttcore_input_ble_mask method_pttcore_input_intent
    method_pttcore_input_key method_pttcore_input_spp_line method_pttcore_input_usb_report
    method_pttcore_invite_link method_pttcore_join method_pttcore_leave_group method_pttcore_location_gps_mode
    method_pttcore_location_status method_pttcore_mesh_neighbour_down method_pttcore_mesh_neighbour_up
    method_pttcore_next_wakeup_ms method_pttcore_offline_trail_export method_pttcore_offline_trail_import
    method_pttcore_offline_trail_revision method_pttcore_on_mesh_bytes method_pttcore_on_relay_bytes
    method_pttcore_on_relay_datagram method_pttcore_pending_roll_call method_pttcore_playing_group
    method_pttcore_poll_event method_pttcore_poll_output method_pttcore_profile_intent_actions
    method_pttcore_ptt2_down method_pttcore_ptt2_up method_pttcore_ptt_down method_pttcore_ptt_up
    method_pttcore_push_mic method_pttcore_push_mic_bytes method_pttcore_relay_connected
    method_pttcore_relay_disconnected method_pttcore_relay_on_alternate method_pttcore_relay_target
    method_pttcore_relay_udp_active method_pttcore_remove_member method_pttcore_request_call
    method_pttcore_roll_call method_pttcore_safety_answer_ok method_pttcore_safety_status
    method_pttcore_send_device method_pttcore_send_private_text method_pttcore_send_status
    method_pttcore_send_text method_pttcore_set_active_group method_pttcore_set_battery
    method_pttcore_set_device_hello method_pttcore_set_free_relay method_pttcore_set_location
    method_pttcore_set_location_inputs method_pttcore_set_location_local_time method_pttcore_set_priority_group
    method_pttcore_set_ptt_answers_roll_call method_pttcore_set_relay_alternates
    method_pttcore_set_safety_inputs method_pttcore_set_scan method_pttcore_set_secondary_group
    method_pttcore_set_user_location_mode method_pttcore_set_user_safety method_pttcore_signed_descriptor
    method_pttcore_sos_ack method_pttcore_sos_cancel method_pttcore_sos_delivery method_pttcore_sos_trigger
    method_pttcore_start_roll_call method_pttcore_tick
    }
}
