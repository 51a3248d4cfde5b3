//! Private calls, SOS, roll calls, and the PTT inputs of keys and accessories.

use crate::core::{err, Call, Core, Group, Msg, PttError, BAD_ARGUMENT, BAD_SIGNATURE, E_PROMPT, STATE, UNKNOWN_PEER};
use crate::wire::{fnv64, random, unix_secs, R, W};
use std::collections::HashMap;

const P_CALL: u8 = 10; // op 1 request(edition u8) · 2 answer; ending is the call group's leave
const P_SOS: u8 = 11; // op 1 alert(sos id, location?, battery?, text?, copy no.) · 2 ack(sos id) · 3 stop(sos id, acked)
const P_ROLL: u8 = 12; // op 1 start(rc id) · 2 answer(rc id)

const E_SOS_RECEIVED: i32 = 9;
const E_SOS_UPDATED: i32 = 10;
const E_SOS_ACKED: i32 = 11;
const E_SOS_STOPPED: i32 = 12;
const E_PRIVATE_CALL: i32 = 18;
const E_CALL_ENDED: i32 = 19;
const E_ROLL_REQUESTED: i32 = 22;
const E_ROLL_ANSWERED: i32 = 23;
const TONE_SOS_ALERT: i32 = 9;
const TONE_SOS_SENT: i32 = 10;
const PROMPT_SOS_SENT: i32 = 5;
const PROMPT_EMERGENCY_FROM: i32 = 7;
const PROMPT_ROLL_CALL: i32 = 8;
const SOS_REPEAT_MS: u64 = 10_000;

struct OwnSos { id: u32, next: u64, copies: u32, internet: u32, mesh: u32, unsent: bool, acked: bool }
struct RollCall { id: u32, started: u64, answered: Vec<(Vec<u8>, String, u32)> }
struct Asked { id: u32, from: Vec<u8>, name: String, received: u64, answered: bool }

#[derive(Default)]
pub struct Ops {
    pub next_id: u32,
    sos: Option<OwnSos>,
    sos_heard: Vec<(Vec<u8>, u32)>,
    rolls: HashMap<Vec<u8>, RollCall>,
    asked: HashMap<Vec<u8>, Asked>,
    pub ptt_answers: bool,
    before_call: Option<Vec<u8>>,
    ble_mask: u8,
}

fn u32f(v: u32) -> [u8; 4] { v.to_be_bytes() }

impl Core {
    fn next_id(&mut self) -> u32 { self.ops.next_id = self.ops.next_id.wrapping_add(1).max(1); self.ops.next_id }
    fn prompt(&mut self, tag: i32, name: Option<&str>) { self.ev(E_PROMPT, |w| { w.tag(tag); if let Some(n) = name { w.str(n); } }) }

    pub fn on_ops(&mut self, m: &Msg) -> bool {
        let (op, gid, from, name) = (m.arg(0).first().copied().unwrap_or(0), &m.gid[..], &m.from[..], &m.name[..]);
        match (m.kind, op) {
            (P_CALL, 2) => if let Some(c) = self.group_mut(gid).and_then(|g| g.call.as_mut()) {
                c.incoming = false;
                self.changed();
            },
            (P_SOS, 1) => {
                let id = m.num(1) as u32;
                let (loc, batt, text) = (m.arg(2).to_vec(), m.arg(3).first().copied(), m.text(4));
                let known = self.ops.sos_heard.iter().any(|(f, i)| f == from && *i == id);
                if !known {
                    self.ops.sos_heard.push((from.to_vec(), id));
                    self.tone(TONE_SOS_ALERT);
                    self.prompt(PROMPT_EMERGENCY_FROM, Some(name));
                }
                self.ev(if known { E_SOS_UPDATED } else { E_SOS_RECEIVED }, |w| {
                    w.bytes(gid).bytes(from).str(name).u32(id);
                    w.opt((loc.len() == 10).then_some(&loc), |w, l| { w.0.extend_from_slice(l); });
                    w.opt(batt, |w, b| { w.u8(b); }).opt((!text.is_empty()).then_some(&text), |w, t| { w.str(t); });
                });
            }
            (P_SOS, 2) => {
                let id = m.num(1) as u32;
                if let Some(s) = self.ops.sos.as_mut().filter(|s| s.id == id) {
                    s.acked = true;
                    self.ev(E_SOS_ACKED, |w| { w.u32(id).str(name); });
                }
            }
            (P_SOS, 3) => {
                let id = m.num(1) as u32;
                let before = self.ops.sos_heard.len();
                self.ops.sos_heard.retain(|(f, i)| !(f == from && *i == id));
                if self.ops.sos_heard.len() < before { self.ev(E_SOS_STOPPED, |w| { w.u32(id).bool(m.arg(2) == [1]); }) }
            }
            (P_ROLL, 1) => {
                let id = m.num(1) as u32;
                let now = self.now;
                self.ops.asked.insert(gid.to_vec(), Asked { id, from: from.to_vec(), name: name.into(), received: now, answered: false });
                self.ev(E_ROLL_REQUESTED, |w| { w.bytes(gid).u32(id).bytes(from).str(name); });
                self.prompt(PROMPT_ROLL_CALL, Some(name));
            }
            (P_ROLL, 2) => {
                let id = m.num(1) as u32;
                let Some(rc) = self.ops.rolls.get_mut(gid).filter(|r| r.id == id) else { return true };
                if rc.answered.iter().any(|a| a.0 == from) { return true }
                rc.answered.push((from.to_vec(), name.into(), unix_secs()));
                self.ev(E_ROLL_ANSWERED, |w| { w.bytes(gid).u32(id).bytes(from).str(name); });
            }
            (P_CALL | P_SOS | P_ROLL, _) => {}
            _ => return false,
        }
        true
    }

    /// A payload for a group we are not in: only a call request from a known member opens one.
    pub fn on_stranger(&mut self, m: &Msg) {
        if m.kind != P_CALL || m.arg(0) != [1] || self.name_of(&m.from).is_none() { return }
        let edition = m.arg(1).first().map_or(1, |&e| e as i32);
        let members = vec![self.member(&self.device, &self.name), self.member(&m.from, &m.name)];
        let call = Some(Call { peer: m.from.clone(), peer_name: m.name.clone(), incoming: true });
        let g = Group { id: m.gid.clone(), name: m.name.clone(), edition, channel: None, epoch: 1, admin: false, reach: false, scanned: false, members, call };
        if self.add_group(g).is_ok() {
            self.ev(E_PRIVATE_CALL, |w| { w.bytes(&m.gid).str(&m.name).bool(true); });
        }
    }

    // ---- calls ----
    pub fn request_call(&mut self, peer: &[u8]) -> Result<(), PttError> {
        let Some(name) = self.name_of(peer).filter(|_| peer != &self.device[..]) else { return err(UNKNOWN_PEER, "unknown peer") };
        if self.groups.iter().any(|g| g.call.is_some()) { return err(STATE, "a call is in progress") }
        let edition = self.groups.iter().find(|g| g.members.iter().any(|m| m.device == peer)).map_or(1, |g| g.edition);
        let members = vec![self.member(&self.device, &self.name), self.member(peer, &name)];
        let call = Some(Call { peer: peer.to_vec(), peer_name: name.clone(), incoming: false });
        let id = random(16);
        self.ops.before_call = self.active.clone();
        self.add_group(Group { id: id.clone(), name: name.clone(), edition, channel: None, epoch: 1, admin: true, reach: false, scanned: false, members, call })?;
        self.set_active(&id);
        self.to_peer(peer, &id, P_CALL, &[&[1], &[edition as u8]]);
        self.ev(E_PRIVATE_CALL, |w| { w.bytes(&id).str(&name).bool(false); });
        Ok(())
    }

    pub fn answer_call(&mut self, gid: &[u8]) {
        let Some(peer) = self.group(gid).and_then(|g| g.call.as_ref()).filter(|c| c.incoming).map(|c| c.peer.clone()) else { return };
        self.group_mut(gid).and_then(|g| g.call.as_mut()).unwrap().incoming = false;
        self.ops.before_call = self.active.clone();
        self.set_active(gid);
        self.to_peer(&peer, gid, P_CALL, &[&[2]]);
        self.changed();
    }

    /// Ends a call here: the call group goes (its leave tells the peer), the earlier active group returns.
    pub fn end_call(&mut self, gid: &[u8]) {
        if !self.group(gid).is_some_and(|g| g.call.is_some()) { return }
        self.drop_group(gid);
        self.ev(E_CALL_ENDED, |w| { w.bytes(gid); });
        if let Some(b) = self.ops.before_call.take() { self.set_active(&b) }
    }

    // ---- SOS ----
    pub fn sos_trigger(&mut self, now: u64) {
        if self.ops.sos.is_some() { return }
        let id = self.next_id();
        self.ops.sos = Some(OwnSos { id, next: now, copies: 0, internet: 0, mesh: 0, unsent: true, acked: false });
        self.sos_send(now);
        self.tone(TONE_SOS_SENT);
        self.prompt(PROMPT_SOS_SENT, None);
    }

    /// One copy of our SOS to every group, with the last fix and battery.
    fn sos_send(&mut self, now: u64) {
        let Some(id) = self.ops.sos.as_ref().map(|s| s.id) else { return };
        let loc = self.fix_bytes().unwrap_or_default();
        let batt: Vec<u8> = self.battery().into_iter().collect();
        let (mut internet, mut mesh) = (0, 0);
        let gids: Vec<Vec<u8>> = self.groups.iter().filter(|g| g.call.is_none()).map(|g| g.id.clone()).collect();
        for gid in &gids {
            let copy = self.ops.sos.as_ref().map_or(0, |s| s.copies) + 1; // keeps repeats apart from duplicates
            let (r, m) = self.send(P_SOS, gid, None, &[&[1], &u32f(id), &loc, &batt, &[], &u32f(copy)]);
            internet += r as u32;
            mesh += m;
            self.ops.sos.as_mut().unwrap().copies += 1;
        }
        let s = self.ops.sos.as_mut().unwrap();
        s.internet += internet;
        s.mesh += mesh;
        s.unsent = internet == 0 && mesh == 0;
        s.next = now + SOS_REPEAT_MS;
    }

    pub fn sos_cancel(&mut self) {
        let Some(s) = self.ops.sos.take() else { return };
        for gid in self.groups.iter().filter(|g| g.call.is_none()).map(|g| g.id.clone()).collect::<Vec<_>>() {
            self.to_group(&gid, P_SOS, &[&[3], &u32f(s.id), &[s.acked as u8]]);
        }
        self.ev(E_SOS_STOPPED, |w| { w.u32(s.id).bool(s.acked); });
    }

    pub fn sos_ack(&mut self, from: &[u8], id: u32) { self.to_peer(from, &[], P_SOS, &[&[2], &u32f(id)]); }
    pub fn sos_active(&self) -> bool { self.ops.sos.is_some() }

    pub fn sos_delivery(&self) -> Vec<u8> {
        let mut w = W::new();
        match &self.ops.sos {
            Some(s) => w.u32(s.copies).u32(s.internet).u32(s.mesh).u32(self.neighbours.len() as u32).bool(s.unsent),
            None => w.u32(0).u32(0).u32(0).u32(self.neighbours.len() as u32).bool(false),
        };
        w.done()
    }

    // ---- roll call ----
    pub fn start_roll_call(&mut self, gid: &[u8]) -> Result<u32, PttError> {
        self.known(gid)?;
        let id = self.next_id();
        let now = self.now;
        self.ops.rolls.insert(gid.to_vec(), RollCall { id, started: now, answered: Vec::new() });
        self.to_group(gid, P_ROLL, &[&[1], &u32f(id)]);
        Ok(id)
    }

    pub fn answer_roll_call(&mut self, gid: &[u8]) {
        let Some(a) = self.ops.asked.get_mut(gid).filter(|a| !a.answered) else { return };
        a.answered = true;
        let (from, id) = (a.from.clone(), a.id);
        self.to_peer(&from, gid, P_ROLL, &[&[2], &u32f(id)]);
    }

    /// With "PTT answers roll call" on, a press answers the active group's open roll call.
    pub fn roll_call_by_ptt(&mut self) {
        if let Some(g) = self.active.clone().filter(|_| self.ops.ptt_answers) { self.answer_roll_call(&g) }
    }

    pub fn roll_call(&self, gid: &[u8]) -> Result<Vec<u8>, PttError> {
        self.known(gid)?;
        let Some(rc) = self.ops.rolls.get(gid) else { return err(STATE, "no roll call on this group") };
        let missing: Vec<_> = self.others(gid).into_iter().filter(|m| !rc.answered.iter().any(|a| a.0 == m.device)).collect();
        let mut w = W::new();
        w.u32(rc.id).u64(rc.started);
        w.seq(rc.answered.iter(), |w, a| { w.bytes(&a.0).str(&a.1).u8(1).u32(a.2); });
        w.seq(missing.into_iter(), |w, m| { w.bytes(&m.device).str(&m.name).u8(0); });
        Ok(w.done())
    }

    /// The roll call asked of us on `gid`; rcId 0 when there is none.
    pub fn pending_roll_call(&self, gid: &[u8]) -> Vec<u8> {
        let mut w = W::new();
        match self.ops.asked.get(gid) {
            Some(a) => w.u32(a.id).bytes(&a.from).str(&a.name).u64(a.received).bool(a.answered),
            None => w.u32(0).bytes(&[]).str("").u64(0).bool(false),
        };
        w.done()
    }

    pub fn end_roll_call(&mut self, gid: &[u8]) { self.ops.rolls.remove(gid); }

    // ---- inputs: every key the platform hands over is a PTT key; BLE bit 0 PTT, bit 1 PTT2, bit 2 SOS ----
    pub fn input_key(&mut self, down: bool) { if down { self.ptt_down() } else { self.ptt_up() } }

    pub fn input_ble_mask(&mut self, mask: u8) {
        let old = std::mem::replace(&mut self.ops.ble_mask, mask);
        let changed = old ^ mask;
        if changed & 1 != 0 { self.input_key(mask & 1 != 0) }
        if changed & 2 != 0 { if mask & 2 != 0 { self.ptt2_down() } else { self.ptt_up() } }
        if changed & 4 != 0 && mask & 4 != 0 { self.sos_trigger(self.now) }
    }

    /// SPP accessories send lines like `+PTT=P` (press) and `+PTT=R` (release).
    pub fn input_spp_line(&mut self, line: &str) {
        match line.trim().to_ascii_uppercase().as_str() {
            "+PTT=P" | "PTT DOWN" | "PTT=1" => self.ptt_down(),
            "+PTT=R" | "PTT UP" | "PTT=0" => self.ptt_up(),
            "+SOS" | "SOS" => self.sos_trigger(self.now),
            _ => {}
        }
    }

    /// The second PTT talks on the secondary group (the active one when there is none).
    pub fn ptt2_down(&mut self) {
        match self.secondary.clone() {
            Some(s) if self.active.as_ref() != Some(&s) => {
                let back = self.active.replace(s);
                self.ptt_down();
                self.active = back;
            }
            _ => self.ptt_down(),
        }
    }

    pub fn ops_tick(&mut self, now: u64) {
        if self.ops.sos.as_ref().is_some_and(|s| now >= s.next) { self.sos_send(now) }
    }
    pub fn ops_wakeup(&self) -> Option<u64> { self.ops.sos.as_ref().map(|s| s.next) }
}

impl Core {
    /// Provisioning bundle: `RPB1`, then (UniFFI encoding) kit name, device name, Option<str>
    /// relay URL, Option<str> profile override, Seq<str> invite links; then the stand-in's
    /// signature, 8 bytes of FNV-1a-64 over everything before it. Joins the groups and takes
    /// the relay and device name; returns FfiProvisionResult bytes.
    pub fn apply_provision(&mut self, b: &[u8]) -> Result<Vec<u8>, PttError> {
        if b.len() < 12 || !b.starts_with(b"RPB1") { return err(BAD_SIGNATURE, "not a provisioning bundle") }
        let (body, sig) = b.split_at(b.len() - 8);
        if fnv64(&[body]).to_be_bytes() != sig { return err(BAD_SIGNATURE, "bundle signature does not match") }
        let mut r = R::new(&body[4..]);
        let parsed = (|| {
            let v = (r.str()?, r.str()?, r.opt(|r| r.str())?, r.opt(|r| r.str())?, r.seq(|r| r.str())?);
            r.end().then_some(v)
        })();
        let Some((kit, device, relay, profile, links)) = parsed else { return err(BAD_ARGUMENT, "unreadable bundle") };
        if !device.trim().is_empty() { self.name = device.clone() }
        let ids = links.iter().map(|l| self.join(l)).collect::<Result<Vec<_>, _>>()?;
        if relay.is_some() { self.relay_url = relay.clone() }
        let mut w = W::new();
        w.str(&kit).str(&device).seq(ids.iter(), |w, id| { w.bytes(id); });
        w.opt(relay.as_ref(), |w, u| { w.str(u); }).opt(profile.as_ref(), |w, p| { w.str(p); });
        Ok(w.done())
    }
}
