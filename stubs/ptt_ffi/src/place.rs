//! Location (fixes, per-group sharing modes, shared positions) and the lone-worker safety timers.

use crate::core::{Core, Msg, PttError};
use crate::wire::{R, W};
use std::collections::HashMap;

const P_LOCATION: u8 = 13; // lat e7 i32, lon e7 i32, accuracy m u16, FfiMoveState u8, fix time ms u64

const E_LOCATION: i32 = 29;
const E_LOCATION_STATUS: i32 = 31;
const E_PRE_ALERT: i32 = 32;
const E_CHECK_IN_DUE: i32 = 33;
const E_SAFETY_CLEARED: i32 = 34;
const E_SAFETY_STATUS: i32 = 35;

// FfiLocationMode: 1 SOS only (nothing shared), 2 battery saver, 3 balanced, 4 high detail.
const SHARE_EVERY_MS: [u64; 5] = [0, 0, 300_000, 60_000, 10_000];
// FfiSafetyReason
const MAN_DOWN: i32 = 1;
const TILT: i32 = 2;
const NO_MOTION: i32 = 3;
const MISSED_CHECK_IN: i32 = 4;

#[derive(Clone, Copy, Default)]
struct Policy { man_down: bool, tilt: bool, no_motion_min: Option<u16>, check_in_min: Option<u16>, pre_alert_s: u16, locked: bool }

#[derive(Clone, Copy, PartialEq)]
enum Phase { Idle, CheckIn(u64), PreAlert(i32, u64) }
impl Default for Phase { fn default() -> Phase { Phase::Idle } }

#[derive(Default)]
pub struct Place {
    fix: Option<(i32, i32, u16, u64)>,
    speed_cms: Option<u16>,
    motion: i32,
    battery: Option<u8>,
    modes: HashMap<Vec<u8>, i32>,
    next_share: HashMap<Vec<u8>, u64>,
    pub local_time: (u8, u16),
    policy: Option<Policy>,
    phase: Phase,
    last_motion: u64,
    next_check: Option<u64>,
}

fn read_policy(r: &mut R) -> Option<Policy> {
    Some(Policy {
        man_down: r.bool()?, tilt: r.bool()?, no_motion_min: r.opt(|r| r.u16())?, check_in_min: r.opt(|r| r.u16())?,
        pre_alert_s: r.u16()?, locked: r.bool()?,
    })
}
fn write_policy(w: &mut W, p: &Policy) {
    w.bool(p.man_down).bool(p.tilt).opt(p.no_motion_min, |w, v| { w.u16(v); }).opt(p.check_in_min, |w, v| { w.u16(v); });
    w.u16(p.pre_alert_s).bool(p.locked);
}

impl Core {
    // ---- location ----
    /// The last fix as FfiLocation bytes (lat e7, lon e7, accuracy m).
    pub fn fix_bytes(&self) -> Option<Vec<u8>> {
        self.place.fix.map(|(la, lo, acc, _)| { let mut w = W::new(); w.i32(la).i32(lo).u16(acc); w.done() })
    }
    pub fn battery(&self) -> Option<u8> { self.place.battery }
    pub fn set_battery(&mut self, pct: Option<u8>) { self.place.battery = pct }

    /// FfiLocation (lat, lon, accuracy).
    pub fn set_location(&mut self, b: &[u8]) -> Option<()> {
        let mut r = R::new(b);
        self.place.fix = Some((r.i32()?, r.i32()?, r.u16()?, self.now));
        r.end().then_some(())
    }

    /// Option<FfiLocationSample>, FfiMotion, battery, charging.
    pub fn set_location_inputs(&mut self, fix: &[u8], motion: i32, battery: Option<u8>, now: u64) -> Option<()> {
        let mut r = R::new(fix);
        if let Some((la, lo, acc, speed, _heading, t)) = r.opt(|r| Some((r.i32()?, r.i32()?, r.u16()?, r.opt(|r| r.u16())?, r.opt(|r| r.u16())?, r.u64()?)))? {
            self.place.fix = Some((la, lo, acc, t));
            self.place.speed_cms = speed;
        }
        self.place.motion = motion;
        if battery.is_some() { self.place.battery = battery }
        if motion == 3 { self.place.last_motion = now }
        r.end().then_some(())
    }

    /// FfiMoveState: 1 driving, 2 moving, 3 still, 4 approximate.
    fn move_state(&self) -> u8 {
        match (self.place.speed_cms, self.place.motion, self.place.fix) {
            (Some(s), _, _) if s > 800 => 1,
            (_, _, Some(f)) if f.2 > 500 => 4,
            (_, 3, _) => 2,
            (_, 2, _) => 3,
            _ => 4,
        }
    }

    pub fn set_location_mode(&mut self, gid: &[u8], mode: Option<i32>) -> Result<(), PttError> {
        self.known(gid)?;
        match mode {
            Some(m) => { self.place.modes.insert(gid.to_vec(), m); self.place.next_share.insert(gid.to_vec(), self.now); }
            None => { self.place.modes.remove(gid); }
        }
        self.ev(E_LOCATION_STATUS, |_| {});
        Ok(())
    }

    fn mode(&self, gid: &[u8]) -> i32 { self.place.modes.get(gid).copied().unwrap_or(1) }

    pub fn location_status(&self) -> Vec<u8> {
        let sharing: Vec<&crate::core::Group> = self.groups.iter().filter(|g| self.mode(&g.id) > 1).collect();
        let mut w = W::new();
        w.bool(!sharing.is_empty());
        w.seq(self.groups.iter(), |w, g| { w.bytes(&g.id).str(&g.name).tag(self.mode(&g.id)).bool(false).u8(0).bool(false); });
        w.seq(sharing.iter(), |w, g| { w.str(&g.name); });
        w.u8(0).u8(0).bool(true).u32(0);
        w.done()
    }

    /// FfiGpsMode: high during an SOS, else what the most detailed sharing mode needs.
    pub fn gps_mode(&self) -> i32 {
        if self.sos_active() { return 4 }
        self.groups.iter().map(|g| self.mode(&g.id)).max().unwrap_or(1)
    }

    // ---- safety ----
    /// Installs FfiSafetyPolicy bytes; the timers start over.
    pub fn set_safety(&mut self, b: &[u8]) -> Option<()> {
        let mut r = R::new(b);
        let p = read_policy(&mut r)?;
        if !r.end() { return None }
        self.place.policy = Some(p);
        self.place.phase = Phase::Idle;
        self.place.last_motion = self.now;
        self.place.next_check = p.check_in_min.map(|m| self.now + m as u64 * 60_000);
        self.ev(E_SAFETY_STATUS, |_| {});
        Some(())
    }

    fn policy(&self) -> Policy { self.place.policy.unwrap_or(Policy { pre_alert_s: 30, ..Default::default() }) }

    pub fn safety_status(&self) -> Vec<u8> {
        let p = self.policy();
        let armed = p.man_down || p.tilt || p.no_motion_min.is_some() || p.check_in_min.is_some();
        let mut w = W::new();
        w.bool(armed).bool(p.man_down || p.tilt || p.no_motion_min.is_some());
        write_policy(&mut w, &p);
        w.bool(p.locked).u8(0).opt(self.place.policy.as_ref(), |w, p| write_policy(w, p));
        match self.place.phase {
            Phase::Idle => w.tag(1),
            Phase::CheckIn(d) => w.tag(2).u64(d),
            Phase::PreAlert(r, d) => w.tag(3).tag(r).u64(d),
        };
        w.opt(self.place.next_check, |w, t| { w.u64(t); });
        w.done()
    }

    fn pre_alert(&mut self, reason: i32, now: u64) {
        if matches!(self.place.phase, Phase::PreAlert(..)) { return }
        let deadline = now + self.policy().pre_alert_s as u64 * 1000;
        self.place.phase = Phase::PreAlert(reason, deadline);
        self.ev(E_PRE_ALERT, |w| { w.tag(reason).u64(deadline); });
        self.ev(E_SAFETY_STATUS, |_| {});
    }

    /// FfiMotionEvent: 1 free fall, 2 impact, 3 still, 4 moving, 5 tilt on, 6 tilt off.
    pub fn safety_input(&mut self, event: i32, now: u64) {
        let p = self.policy();
        match event {
            1 | 2 if p.man_down => self.pre_alert(MAN_DOWN, now),
            4 => {
                self.place.last_motion = now;
                if matches!(self.place.phase, Phase::PreAlert(NO_MOTION, _)) { self.safety_ok(now) }
            }
            5 if p.tilt => self.pre_alert(TILT, now),
            6 if matches!(self.place.phase, Phase::PreAlert(TILT, _)) => self.safety_ok(now),
            _ => {}
        }
    }

    pub fn safety_ok(&mut self, now: u64) {
        let p = self.policy();
        self.place.phase = Phase::Idle;
        self.place.last_motion = now;
        self.place.next_check = p.check_in_min.map(|m| now + m as u64 * 60_000);
        self.ev(E_SAFETY_CLEARED, |_| {});
        self.ev(E_SAFETY_STATUS, |_| {});
    }

    /// Payload: another member's position.
    pub fn on_place(&mut self, m: &Msg) -> bool {
        if m.kind != P_LOCATION { return false }
        let (loc, state, ts) = (m.arg(0), m.arg(1).first().copied().unwrap_or(4), m.num(2));
        if loc.len() != 10 { return true }
        self.ev(E_LOCATION, |w| { w.bytes(&m.gid).bytes(&m.from).str(&m.name); w.0.extend_from_slice(loc); w.tag(state as i32).u64(ts); });
        true
    }

    pub fn place_tick(&mut self, now: u64) {
        // Shared positions.
        if let (Some(loc), Some(f)) = (self.fix_bytes(), self.place.fix) {
            let due: Vec<(Vec<u8>, i32)> = self.groups.iter().map(|g| (g.id.clone(), self.mode(&g.id)))
                .filter(|(id, m)| *m > 1 && self.place.next_share.get(id).map_or(true, |&t| now >= t)).collect();
            let state = self.move_state();
            for (gid, mode) in due {
                self.to_group(&gid, P_LOCATION, &[&loc, &[state], &f.3.to_be_bytes()]);
                self.place.next_share.insert(gid, now + SHARE_EVERY_MS[mode.clamp(1, 4) as usize]);
            }
        }
        // Safety timers.
        let p = self.policy();
        match self.place.phase {
            Phase::PreAlert(_, d) if now >= d => {
                self.place.phase = Phase::Idle;
                self.sos_trigger(now);
                self.ev(E_SAFETY_STATUS, |_| {});
            }
            Phase::CheckIn(d) if now >= d => { self.place.phase = Phase::Idle; self.pre_alert(MISSED_CHECK_IN, now) }
            Phase::Idle => {
                if p.no_motion_min.is_some_and(|m| now >= self.place.last_motion + m as u64 * 60_000) {
                    self.pre_alert(NO_MOTION, now)
                } else if self.place.next_check.is_some_and(|t| now >= t) {
                    let d = now + p.pre_alert_s as u64 * 1000;
                    self.place.phase = Phase::CheckIn(d);
                    self.place.next_check = None;
                    self.ev(E_CHECK_IN_DUE, |w| { w.u64(d); });
                    self.ev(E_SAFETY_STATUS, |_| {});
                }
            }
            _ => {}
        }
    }

    pub fn place_wakeup(&self) -> Option<u64> {
        let p = self.policy();
        let share = self.place.fix.and_then(|_| self.groups.iter().filter(|g| self.mode(&g.id) > 1).map(|g| self.place.next_share.get(&g.id).copied().unwrap_or(0)).min());
        let phase = match self.place.phase { Phase::CheckIn(d) | Phase::PreAlert(_, d) => Some(d), Phase::Idle => None };
        let still = p.no_motion_min.map(|m| self.place.last_motion + m as u64 * 60_000);
        [share, phase, still, self.place.next_check].into_iter().flatten().min()
    }
}
