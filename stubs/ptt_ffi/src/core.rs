//! The core's state and behaviour: identity, groups, relay link, floor and voice, texts.
//! Events and outputs are queued already lowered to their UniFFI bytes (see `ev` and `out`).

use crate::wire::{derive, fields, hex, random, split, unhex, unix_secs, R, W};
use std::collections::{HashMap, VecDeque};

/// A PttError: its 1-based tag in the Kotlin converter, and a message.
pub struct PttError(pub i32, pub String);
pub const UNKNOWN_GROUP: i32 = 1;
pub const INVALID_INVITE: i32 = 3;
pub const TOO_MANY_GROUPS: i32 = 5;
pub const TEXT_TOO_LONG: i32 = 6;
pub const UNKNOWN_PEER: i32 = 7;
pub const STATE: i32 = 8;
pub const BAD_ARGUMENT: i32 = 10;
pub fn err<T>(tag: i32, msg: &str) -> Result<T, PttError> { Err(PttError(tag, msg.to_string())) }

// Relay frame kinds (DESIGN.md).
const HELLO: u8 = 1;
const JOIN: u8 = 2;
const LEAVE: u8 = 3;
const GROUP: u8 = 4;
const PEER: u8 = 5;
const DEVICE: u8 = 6;
const ERROR: u8 = 7;

// Payload kinds (this core's own format, see lib.rs).
const P_ANNOUNCE: u8 = 1;
const P_CLAIM: u8 = 2;
const P_VOICE: u8 = 3;
const P_RELEASE: u8 = 4;
const P_TEXT: u8 = 5;
const P_STATUS: u8 = 6;
const P_PRIVATE: u8 = 7;
const P_RECEIPT: u8 = 8;
const P_LEAVE: u8 = 9;

// FfiEvent tags.
const E_MIC_ON: i32 = 1;
const E_MIC_OFF: i32 = 2;
const E_TONE: i32 = 3;
const E_FLOOR: i32 = 5;
const E_TEXT: i32 = 6;
const E_DEVICE_MESSAGE: i32 = 7;
const E_VOICE_NOTE: i32 = 8;
const E_PEER_SEEN: i32 = 13;
const E_TRANSPORT: i32 = 14;
const E_RELAY_STATUS: i32 = 15;
const E_ACTIVE_GROUP: i32 = 16;
const E_GROUPS_CHANGED: i32 = 17;
const E_STATUS: i32 = 21;
const E_TEXT_DELIVERY: i32 = 24;
const E_WARNING: i32 = 28;
// FfiTone, FfiFloor, FfiTransportState, FfiRelayStatus values (1-based).
const TONE_TALK_PERMIT: i32 = 1;
const TONE_BUSY: i32 = 2;
const FLOOR_IDLE: i32 = 1;
const FLOOR_TALKING: i32 = 3;
const FLOOR_RECEIVING: i32 = 4;
const IP_ONLY: i32 = 1;
const MESH_ONLY: i32 = 3;
const RELAY_DISCONNECTED: i32 = 1;
const RELAY_READY: i32 = 3;

const MAX_GROUPS: usize = 32;
const MAX_TEXT: usize = 1000;
const BURST_END_MS: u64 = 1500; // a receive burst ends this long after its last voice frame
const ANNOUNCE_MS: u64 = 30_000; // members re-announce while the relay is up
const ONLINE_MS: u64 = 90_000; // a member silent for longer is seen anew on its next announce
const SPEAKER_MAX: usize = 16000 * 2 * 10; // at most 10 s of PCM waits for the speaker
const NOTE_MAGIC: &[u8] = b"RVN1";
const STATUS_LABELS: [&str; 7] = ["OK", "On my way", "On scene", "Busy", "Back at base", "Need help", "Emergency"];

pub struct Member { pub device: Vec<u8>, pub name: String, pub last_seen: Option<u64>, pub status: Option<(u8, String, u32)> }

pub struct Group {
    pub id: Vec<u8>, pub name: String, pub edition: i32, pub channel: Option<u8>, pub epoch: u32,
    pub admin: bool, pub reach: bool, pub scanned: bool, pub members: Vec<Member>,
}

/// A burst being received: who holds the floor on a group, and the PCM so far.
struct Rx { group: Vec<u8>, from: Vec<u8>, name: String, burst: u32, pcm: Vec<u8>, last: u64, play: bool }
/// Our own burst: the group we hold the floor on.
struct Tx { group: Vec<u8>, burst: u32, seq: u32 }

pub struct Core {
    pub name: String,
    pub relay_url: Option<String>,
    pub free_relay: String,
    pub alternates: Vec<String>,
    pub alt: usize,
    pub public: Vec<u8>,
    pub device: Vec<u8>,
    pub groups: Vec<Group>,
    pub active: Option<Vec<u8>>,
    pub secondary: Option<Vec<u8>>,
    pub priority: Option<Vec<u8>>,
    pub hello: Option<String>,
    events: VecDeque<Vec<u8>>,
    outputs: VecDeque<Vec<u8>>,
    relay_up: bool,
    next_announce: u64,
    next_msg: u64,
    next_burst: u32,
    pending: HashMap<u64, (Vec<Vec<u8>>, u32)>,
    tx: Option<Tx>,
    rx: Vec<Rx>,
    speaker: VecDeque<u8>,
}

fn u32f(v: u32) -> [u8; 4] { v.to_be_bytes() }
fn u64f(v: u64) -> [u8; 8] { v.to_be_bytes() }
fn num(f: &[u8]) -> u64 { f.iter().fold(0u64, |a, &b| a << 8 | b as u64) }

/// The 64 public identity bytes derived from the 64 secret ones (no real key pair: a stand-in).
pub fn public_of(identity: &[u8]) -> Vec<u8> { derive("rptt-public", identity, 64) }

impl Core {
    pub fn new(name: String, relay_url: Option<String>, identity: &[u8]) -> Core {
        let public = public_of(identity);
        let seed = random(12);
        Core {
            name, relay_url, free_relay: String::new(), alternates: Vec::new(), alt: 0,
            device: public[..8].to_vec(), public, groups: Vec::new(),
            active: None, secondary: None, priority: None, hello: None,
            events: VecDeque::new(), outputs: VecDeque::new(), relay_up: false, next_announce: 0,
            next_msg: num(&seed[..4]) << 20, next_burst: num(&seed[4..8]) as u32, pending: HashMap::new(),
            tx: None, rx: Vec::new(), speaker: VecDeque::new(),
        }
    }

    pub fn fingerprint(&self) -> String {
        let h = hex(&derive("rptt-fingerprint", &self.public, 8)).to_uppercase();
        h.as_bytes().chunks(4).map(|c| String::from_utf8_lossy(c).into_owned()).collect::<Vec<_>>().join(" ")
    }

    // ---- queues ----
    fn ev(&mut self, tag: i32, f: impl FnOnce(&mut W)) {
        let mut w = W::new();
        w.tag(tag);
        f(&mut w);
        self.events.push_back(w.done());
    }
    pub fn poll_event(&mut self) -> Option<Vec<u8>> { self.events.pop_front() }
    pub fn poll_output(&mut self) -> Option<Vec<u8>> { self.outputs.pop_front() }
    /// Queues one relay frame as FfiOutput.Relay; frames made while the relay is down are dropped.
    fn frame(&mut self, kind: u8, fs: &[&[u8]]) {
        if self.relay_up { self.outputs.push_back(W::new().tag(2).bytes(&fields(&[kind], fs)).done()) }
    }
    fn payload(&self, kind: u8, gid: &[u8], extra: &[&[u8]]) -> Vec<u8> {
        let flags = if kind == P_VOICE { 0 } else { 1 }; // byte 2 bit 0: must not be dropped
        let mut fs: Vec<&[u8]> = vec![gid, &self.device, self.name.as_bytes()];
        fs.extend_from_slice(extra);
        fields(&[kind, 0, flags], &fs)
    }
    fn to_group(&mut self, gid: &[u8], kind: u8, extra: &[&[u8]]) {
        let p = self.payload(kind, gid, extra);
        self.frame(GROUP, &[hex(gid).as_bytes(), &p]);
    }
    fn to_peer(&mut self, peer: &[u8], gid: &[u8], kind: u8, extra: &[&[u8]]) {
        let p = self.payload(kind, gid, extra);
        self.frame(PEER, &[hex(peer).as_bytes(), &p]);
    }
    fn floor(&mut self, gid: &[u8], state: i32, talker: Option<(&str, bool)>) {
        self.ev(E_FLOOR, |w| {
            w.bytes(gid).tag(state);
            if let Some((n, v)) = talker { w.str(n).bool(v); }
        });
    }
    fn tone(&mut self, t: i32) { self.ev(E_TONE, |w| { w.tag(t); }) }
    fn changed(&mut self) { self.ev(E_GROUPS_CHANGED, |_| {}) }

    // ---- groups ----
    pub fn group(&self, gid: &[u8]) -> Option<&Group> { self.groups.iter().find(|g| g.id == gid) }
    fn group_mut(&mut self, gid: &[u8]) -> Option<&mut Group> { self.groups.iter_mut().find(|g| g.id == gid) }
    fn known(&self, gid: &[u8]) -> Result<(), PttError> {
        if self.group(gid).is_some() { Ok(()) } else { err(UNKNOWN_GROUP, "unknown group") }
    }
    fn self_member(&self) -> Member { Member { device: self.device.clone(), name: self.name.clone(), last_seen: None, status: None } }

    pub fn create_group(&mut self, name: &str, channel: Option<u8>, reach: bool) -> Result<Vec<u8>, PttError> {
        let name = name.trim();
        if name.is_empty() { return err(BAD_ARGUMENT, "empty group name") }
        if name.len() > 64 { return err(TEXT_TOO_LONG, "group name too long") }
        let g = Group { id: random(16), name: name.into(), edition: 1, channel, epoch: 1, admin: true, reach, scanned: false, members: vec![self.self_member()] };
        self.add_group(g)
    }

    fn add_group(&mut self, g: Group) -> Result<Vec<u8>, PttError> {
        if self.groups.len() >= MAX_GROUPS { return err(TOO_MANY_GROUPS, "too many groups") }
        let id = g.id.clone();
        self.groups.push(g);
        self.frame(JOIN, &[hex(&id).as_bytes()]);
        self.to_group(&id, P_ANNOUNCE, &[&[1]]);
        if self.active.is_none() { self.set_active(&id) }
        self.changed();
        Ok(id)
    }

    /// `rptt://join#` + hex of: u8 version 1, group id, name, u8 edition, Option<u8> channel,
    /// u32 key epoch, bool extended reach, inviter device id, inviter name (UniFFI encoding).
    pub fn invite_link(&self, gid: &[u8]) -> String {
        let Some(g) = self.group(gid) else { return String::new() };
        let mut w = W::new();
        w.u8(1).bytes(&g.id).str(&g.name).u8(g.edition as u8).opt(g.channel, |w, c| { w.u8(c); });
        w.u32(g.epoch).bool(g.reach).bytes(&self.device).str(&self.name);
        format!("rptt://join#{}", hex(&w.done()))
    }

    pub fn join(&mut self, link: &str) -> Result<Vec<u8>, PttError> {
        let bad = || PttError(INVALID_INVITE, "invalid invite link".to_string());
        let body = link.trim().strip_prefix("rptt://join#").ok_or_else(bad)?;
        let b = unhex(body).ok_or_else(bad)?;
        let mut r = R::new(&b);
        let parsed = (|| {
            if r.u8()? != 1 { return None }
            let (id, name, edition, channel) = (r.bytes()?, r.str()?, r.u8()? as i32, r.opt(|r| r.u8())?);
            let (epoch, reach, inviter, iname) = (r.u32()?, r.bool()?, r.bytes()?, r.str()?);
            if !r.end() || id.is_empty() || !(1..=3).contains(&edition) { return None }
            Some((id, name, edition, channel, epoch, reach, inviter, iname))
        })();
        let (id, name, edition, channel, epoch, reach, inviter, iname) = parsed.ok_or_else(bad)?;
        if self.group(&id).is_some() { return Ok(id) }
        let mut members = vec![self.self_member()];
        if inviter != self.device { members.push(Member { device: inviter, name: iname, last_seen: None, status: None }) }
        self.add_group(Group { id, name, edition, channel, epoch, admin: false, reach, scanned: false, members })
    }

    pub fn leave_group(&mut self, gid: &[u8]) -> Result<(), PttError> {
        self.known(gid)?;
        if self.tx.as_ref().is_some_and(|t| t.group == gid) { self.ptt_up() }
        let ended: Vec<usize> = (0..self.rx.len()).filter(|&i| self.rx[i].group == gid).collect();
        for i in ended.into_iter().rev() { self.rx.remove(i); }
        self.to_group(gid, P_LEAVE, &[]);
        self.frame(LEAVE, &[hex(gid).as_bytes()]);
        self.groups.retain(|g| g.id != gid);
        for s in [&mut self.secondary, &mut self.priority] { if s.as_deref() == Some(gid) { *s = None } }
        if self.active.as_deref() == Some(gid) {
            self.active = None;
            if let Some(first) = self.groups.first().map(|g| g.id.clone()) { self.set_active(&first) }
        }
        self.changed();
        Ok(())
    }

    pub fn set_active(&mut self, gid: &[u8]) {
        if self.group(gid).is_none() || self.active.as_deref() == Some(gid) { return }
        self.active = Some(gid.to_vec());
        self.ev(E_ACTIVE_GROUP, |w| { w.bytes(gid); });
        self.changed();
    }

    /// Secondary / priority designation; empty bytes (or an unknown group) clear it.
    pub fn designate(&mut self, gid: &[u8], priority: bool) {
        let v = if self.group(gid).is_some() { Some(gid.to_vec()) } else { None };
        if priority { self.priority = v } else { self.secondary = v }
        self.changed();
    }

    pub fn set_scan(&mut self, gid: &[u8], on: bool) -> Result<(), PttError> {
        self.group_mut(gid).ok_or(PttError(UNKNOWN_GROUP, "unknown group".into()))?.scanned = on;
        self.changed();
        Ok(())
    }

    /// Marks `from` seen on `gid` (adding it when `add`); true when it is new or back after silence.
    fn seen(&mut self, gid: &[u8], from: &[u8], name: &str, now: u64, add: bool) -> bool {
        let Some(g) = self.group_mut(gid) else { return false };
        let fresh = match g.members.iter_mut().find(|m| m.device == from) {
            Some(m) => {
                let back = m.last_seen.map_or(true, |t| now.saturating_sub(t) > ONLINE_MS) || m.name != name;
                m.last_seen = Some(now);
                m.name = name.into();
                back
            }
            None if add => {
                g.members.push(Member { device: from.to_vec(), name: name.into(), last_seen: Some(now), status: None });
                true
            }
            None => false,
        };
        if fresh {
            self.ev(E_PEER_SEEN, |w| { w.bytes(gid).bytes(from).str(name).u8(0); });
            self.changed();
        }
        fresh
    }

    fn is_member(&self, gid: &[u8], dev: &[u8]) -> bool { self.group(gid).is_some_and(|g| g.members.iter().any(|m| m.device == dev)) }

    pub fn groups_bytes(&self) -> Vec<u8> {
        let mut w = W::new();
        let state = if self.relay_up { IP_ONLY } else { MESH_ONLY };
        w.seq(self.groups.iter(), |w, g| {
            w.bytes(&g.id).str(&g.name).tag(g.edition).opt(g.channel, |w, c| { w.u8(c); }).u32(g.epoch);
            w.bool(g.admin).bool(false).bool(g.reach).bool(self.relay_up);
            w.seq(g.members.iter(), |w, m| {
                w.bytes(&m.device).str(&m.name).tag(1).u8(0).opt(m.last_seen, |w, t| { w.u64(t); });
                w.bool(m.device == self.device).bool(false);
                w.opt(m.status.as_ref(), |w, s| { w.u8(s.0).str(&s.1).u32(s.2); });
            });
            let is = |o: &Option<Vec<u8>>| o.as_deref() == Some(&g.id[..]);
            w.tag(state).bool(is(&self.active)).bool(is(&self.secondary)).bool(g.scanned).bool(is(&self.priority));
            w.bool(false).bool(false).str("").bytes(&[]);
        });
        w.done()
    }

    // ---- relay ----
    pub fn relay_target(&self) -> String {
        if self.alt > 0 { if let Some(u) = self.alternates.get(self.alt - 1) { return u.clone() } }
        self.relay_url.clone().filter(|u| !u.trim().is_empty()).unwrap_or_else(|| self.free_relay.clone())
    }
    pub fn on_alternate(&self) -> bool { self.alt > 0 && self.alt <= self.alternates.len() }
    pub fn set_alternates(&mut self, urls: Vec<String>) {
        self.alternates = urls;
        if self.alt > self.alternates.len() { self.alt = 0 }
    }

    pub fn relay_connected(&mut self, now: u64) {
        self.relay_up = true;
        let (dev, name) = (hex(&self.device), self.name.clone());
        self.frame(HELLO, &[dev.as_bytes(), name.as_bytes()]);
        if let Some(h) = self.hello.clone() { self.frame(DEVICE, &[h.as_bytes()]) }
        self.ev(E_RELAY_STATUS, |w| { w.tag(RELAY_READY); });
        for id in self.groups.iter().map(|g| g.id.clone()).collect::<Vec<_>>() {
            self.frame(JOIN, &[hex(&id).as_bytes()]);
            self.to_group(&id, P_ANNOUNCE, &[&[1]]);
            self.ev(E_TRANSPORT, |w| { w.bytes(&id).tag(IP_ONLY); });
        }
        self.next_announce = now + ANNOUNCE_MS;
    }

    /// Link lost: pending frames go, bursts in progress end, and the next target is tried
    /// (primary, then each alternate in turn).
    pub fn relay_disconnected(&mut self, now: u64) {
        if !self.relay_up { return }
        self.relay_up = false;
        self.outputs.clear();
        while !self.rx.is_empty() { self.end_rx(0, now) }
        self.ev(E_RELAY_STATUS, |w| { w.tag(RELAY_DISCONNECTED); });
        for id in self.groups.iter().map(|g| g.id.clone()).collect::<Vec<_>>() {
            self.ev(E_TRANSPORT, |w| { w.bytes(&id).tag(MESH_ONLY); });
        }
        if !self.alternates.is_empty() { self.alt = (self.alt + 1) % (self.alternates.len() + 1) }
    }

    pub fn send_device(&mut self, json: &str) -> bool {
        self.frame(DEVICE, &[json.as_bytes()]);
        self.relay_up
    }

    pub fn on_relay_bytes(&mut self, b: &[u8], now: u64) {
        let Some(&kind) = b.first() else { return };
        let Some(f) = split(b, 1) else { return };
        match (kind, f.as_slice()) {
            (GROUP, [_, p]) | (PEER, [_, p]) => self.on_payload(p, now),
            (DEVICE, [json]) => { let j = String::from_utf8_lossy(json).into_owned(); self.ev(E_DEVICE_MESSAGE, |w| { w.str(&j); }) }
            (ERROR, [code, ..]) => {
                let c = String::from_utf8_lossy(code).into_owned();
                self.ev(E_WARNING, |w| { w.tag(3).str(&c); });
            }
            _ => {}
        }
    }

    /// One payload from another core: `kind, 0, flags` then fields group id, sender device id,
    /// sender name, and the kind's own fields.
    pub fn on_payload(&mut self, p: &[u8], now: u64) {
        let Some(f) = split(p, 3) else { return };
        if f.len() < 3 || f[1] == &self.device[..] { return }
        let (gid, from, name) = (f[0].to_vec(), f[1].to_vec(), String::from_utf8_lossy(f[2]).into_owned());
        let x = &f[3..];
        let arg = |i: usize| x.get(i).copied().unwrap_or(&[]);
        match p[0] {
            P_PRIVATE => {
                let (id, ts, text) = (num(arg(0)), num(arg(1)) as u32, String::from_utf8_lossy(arg(2)).into_owned());
                self.ev(E_TEXT, |w| { w.u8(0).bytes(&from).str(&name).str(&text).u64(id).u32(ts); });
                self.to_peer(&from, &[], P_RECEIPT, &[&u64f(id)]);
                return;
            }
            P_RECEIPT => {
                let id = num(arg(0));
                if let Some((acked, total)) = self.pending.get_mut(&id) {
                    if !acked.contains(&from) { acked.push(from.clone()) }
                    let (a, t) = (acked.len() as u32, (*total).max(acked.len() as u32));
                    self.ev(E_TEXT_DELIVERY, |w| { w.u64(id).u32(a).u32(t); });
                }
                return;
            }
            _ => {}
        }
        if self.group(&gid).is_none() { return }
        self.seen(&gid, &from, &name, now, p[0] == P_ANNOUNCE);
        match p[0] {
            P_ANNOUNCE => if arg(0) == [1] { self.to_peer(&from, &gid, P_ANNOUNCE, &[&[0]]) },
            P_LEAVE => {
                if let Some(g) = self.group_mut(&gid) { g.members.retain(|m| m.device != from) }
                self.changed();
            }
            P_CLAIM => self.claim(&gid, &from, &name, num(arg(0)) as u32, now),
            P_VOICE => {
                let burst = num(arg(0)) as u32;
                if self.tx.as_ref().is_some_and(|t| t.group == gid) { return }
                if !self.rx.iter().any(|r| r.group == gid && r.from == from && r.burst == burst) {
                    self.claim(&gid, &from, &name, burst, now)
                }
                let Some(r) = self.rx.iter_mut().find(|r| r.group == gid && r.from == from) else { return };
                r.pcm.extend_from_slice(arg(2));
                r.last = now;
                if r.play {
                    self.speaker.extend(arg(2));
                    let over = self.speaker.len().saturating_sub(SPEAKER_MAX);
                    self.speaker.drain(..over);
                }
            }
            P_RELEASE => {
                if let Some(i) = self.rx.iter().position(|r| r.group == gid && r.from == from) { self.end_rx(i, now) }
            }
            P_TEXT | P_STATUS => {
                let (id, ts) = (num(arg(0)), num(arg(1)) as u32);
                if p[0] == P_TEXT {
                    let text = String::from_utf8_lossy(arg(2)).into_owned();
                    self.ev(E_TEXT, |w| { w.u8(1).bytes(&gid).bytes(&from).str(&name).str(&text).u64(id).u32(ts); });
                } else {
                    let code = arg(2).first().copied().unwrap_or(0);
                    let (label, urgent) = status_label(code);
                    if let Some(m) = self.group_mut(&gid).and_then(|g| g.members.iter_mut().find(|m| m.device == from)) {
                        m.status = Some((code, label.clone(), ts));
                    }
                    self.ev(E_STATUS, |w| { w.bytes(&gid).bytes(&from).str(&name).u8(code).str(&label).bool(urgent).u64(id).u32(ts); });
                    self.changed();
                }
                self.to_peer(&from, &gid, P_RECEIPT, &[&u64f(id)]);
            }
            _ => {}
        }
    }

    // ---- floor and voice ----
    /// Another member takes the floor on `gid`. If we hold it too, the lower device id keeps it.
    fn claim(&mut self, gid: &[u8], from: &[u8], name: &str, burst: u32, now: u64) {
        if self.tx.as_ref().is_some_and(|t| t.group == gid) {
            if self.device[..] < *from { return }
            self.tx = None;
            self.ev(E_MIC_OFF, |_| {});
            self.tone(TONE_BUSY);
        }
        if let Some(i) = self.rx.iter().position(|r| r.group == gid) { self.end_rx(i, now) }
        let listened = [&self.active, &self.secondary, &self.priority].iter().any(|o| o.as_deref() == Some(gid))
            || self.group(gid).is_some_and(|g| g.scanned);
        let playing = self.rx.iter().any(|r| r.play);
        let play = listened && (!playing || self.priority.as_deref() == Some(gid));
        if play && playing {
            for r in self.rx.iter_mut() { r.play = false }
            self.speaker.clear();
        }
        let verified = self.is_member(gid, from);
        self.rx.push(Rx { group: gid.to_vec(), from: from.to_vec(), name: name.into(), burst, pcm: Vec::new(), last: now, play });
        self.floor(gid, FLOOR_RECEIVING, Some((name, verified)));
    }

    fn end_rx(&mut self, i: usize, _now: u64) {
        let r = self.rx.remove(i);
        self.floor(&r.group, FLOOR_IDLE, None);
        if !r.pcm.is_empty() {
            let ms = (r.pcm.len() / 32) as u32;
            let note = [NOTE_MAGIC, &r.pcm].concat();
            self.ev(E_VOICE_NOTE, |w| { w.bytes(&r.group).bytes(&r.from).str(&r.name).u32(r.burst).u32(ms).bytes(&note); });
        }
    }

    pub fn playing_group(&self) -> Option<Vec<u8>> { self.rx.iter().find(|r| r.play).map(|r| r.group.clone()) }

    pub fn ptt_down(&mut self) {
        if self.tx.is_some() { return }
        let Some(gid) = self.active.clone() else { return self.tone(TONE_BUSY) };
        if self.rx.iter().any(|r| r.group == gid) {
            self.floor(&gid, FLOOR_IDLE, None);
            return self.tone(TONE_BUSY);
        }
        let burst = self.next_burst;
        self.next_burst = burst.wrapping_add(1);
        self.tx = Some(Tx { group: gid.clone(), burst, seq: 0 });
        self.to_group(&gid, P_CLAIM, &[&u32f(burst)]);
        self.floor(&gid, FLOOR_TALKING, None);
        self.tone(TONE_TALK_PERMIT);
        self.ev(E_MIC_ON, |_| {});
    }

    pub fn ptt_up(&mut self) {
        let Some(t) = self.tx.take() else { return };
        self.to_group(&t.group, P_RELEASE, &[&u32f(t.burst), &u32f(t.seq)]);
        self.ev(E_MIC_OFF, |_| {});
        self.floor(&t.group, FLOOR_IDLE, None);
    }

    /// Mic PCM (16-bit LE mono, 16 kHz) goes out as it is, in voice payloads of at most 1280 bytes.
    pub fn push_mic(&mut self, pcm: &[u8]) {
        let Some((gid, burst)) = self.tx.as_ref().map(|t| (t.group.clone(), t.burst)) else { return };
        for chunk in pcm.chunks(1280) {
            let seq = self.tx.as_mut().map(|t| { t.seq += 1; t.seq }).unwrap_or(0);
            self.to_group(&gid, P_VOICE, &[&u32f(burst), &u32f(seq), chunk]);
        }
    }

    /// `samples` samples of LE PCM for the speaker (silence past what is due) and how many were real.
    pub fn fill_speaker(&mut self, samples: usize) -> (Vec<u8>, u32) {
        let n = (self.speaker.len() / 2).min(samples);
        let mut pcm: Vec<u8> = self.speaker.drain(..n * 2).collect();
        pcm.resize(samples * 2, 0);
        (pcm, n as u32)
    }

    // ---- texts ----
    fn msg_id(&mut self) -> u64 { self.next_msg += 1; self.next_msg }

    fn check_text(text: &str) -> Result<(), PttError> {
        if text.trim().is_empty() { return err(BAD_ARGUMENT, "empty text") }
        if text.len() > MAX_TEXT { return err(TEXT_TOO_LONG, "text too long") }
        Ok(())
    }

    fn others(&self, gid: &[u8]) -> u32 { self.group(gid).map_or(0, |g| g.members.iter().filter(|m| m.device != self.device).count() as u32) }

    pub fn send_text(&mut self, gid: &[u8], text: &str) -> Result<u64, PttError> {
        self.known(gid)?;
        Self::check_text(text)?;
        let id = self.msg_id();
        self.pending.insert(id, (Vec::new(), self.others(gid)));
        self.to_group(gid, P_TEXT, &[&u64f(id), &u32f(unix_secs()), text.as_bytes()]);
        Ok(id)
    }

    pub fn send_status(&mut self, gid: &[u8], code: u8) -> Result<u64, PttError> {
        self.known(gid)?;
        let (id, ts) = (self.msg_id(), unix_secs());
        self.pending.insert(id, (Vec::new(), self.others(gid)));
        let dev = self.device.clone();
        if let Some(m) = self.group_mut(gid).and_then(|g| g.members.iter_mut().find(|m| m.device == dev)) {
            m.status = Some((code, status_label(code).0, ts));
        }
        self.to_group(gid, P_STATUS, &[&u64f(id), &u32f(ts), &[code]]);
        self.changed();
        Ok(id)
    }

    pub fn send_private(&mut self, peer: &[u8], text: &str) -> Result<u64, PttError> {
        if peer == &self.device[..] || !self.groups.iter().any(|g| g.members.iter().any(|m| m.device == peer)) {
            return err(UNKNOWN_PEER, "unknown peer");
        }
        Self::check_text(text)?;
        let id = self.msg_id();
        self.pending.insert(id, (Vec::new(), 1));
        self.to_peer(peer, &[], P_PRIVATE, &[&u64f(id), &u32f(unix_secs()), text.as_bytes()]);
        Ok(id)
    }

    // ---- time ----
    pub fn tick(&mut self, now: u64) {
        while let Some(i) = self.rx.iter().position(|r| now >= r.last + BURST_END_MS) { self.end_rx(i, now) }
        if self.relay_up && now >= self.next_announce {
            self.next_announce = now + ANNOUNCE_MS;
            for id in self.groups.iter().map(|g| g.id.clone()).collect::<Vec<_>>() { self.to_group(&id, P_ANNOUNCE, &[&[0]]) }
        }
    }

    pub fn next_wakeup(&self) -> Option<u64> {
        let rx = self.rx.iter().map(|r| r.last + BURST_END_MS);
        rx.chain(self.relay_up.then_some(self.next_announce)).min()
    }

    // ---- state ----
    /// Export: u8 version 1, then (UniFFI encoding) active, secondary, priority as Option<bytes>,
    /// free relay, next message id, and the groups with the members seen.
    pub fn export(&self) -> Vec<u8> {
        let mut w = W::new();
        w.u8(1);
        for o in [&self.active, &self.secondary, &self.priority] { w.opt(o.as_ref(), |w, v| { w.bytes(v); }); }
        w.str(&self.free_relay).u64(self.next_msg);
        w.seq(self.groups.iter(), |w, g| {
            w.bytes(&g.id).str(&g.name).u8(g.edition as u8).opt(g.channel, |w, c| { w.u8(c); }).u32(g.epoch);
            w.bool(g.admin).bool(g.reach).bool(g.scanned);
            w.seq(g.members.iter(), |w, m| {
                w.bytes(&m.device).str(&m.name).opt(m.last_seen, |w, t| { w.u64(t); });
                w.opt(m.status.as_ref(), |w, s| { w.u8(s.0).str(&s.1).u32(s.2); });
            });
        });
        w.done()
    }

    pub fn restore(&mut self, b: &[u8]) -> Result<(), PttError> {
        let mut r = R::new(b);
        let ok = (|| {
            if r.u8()? != 1 { return None }
            let mut sel = Vec::new();
            for _ in 0..3 { sel.push(r.opt(|r| r.bytes())?) }
            let (free, next) = (r.str()?, r.u64()?);
            let groups = r.seq(|r| {
                let (id, name, edition, channel, epoch) = (r.bytes()?, r.str()?, r.u8()? as i32, r.opt(|r| r.u8())?, r.u32()?);
                let (admin, reach, scanned) = (r.bool()?, r.bool()?, r.bool()?);
                let members = r.seq(|r| Some(Member {
                    device: r.bytes()?, name: r.str()?, last_seen: r.opt(|r| r.u64())?,
                    status: r.opt(|r| Some((r.u8()?, r.str()?, r.u32()?)))?,
                }))?;
                Some(Group { id, name, edition, channel, epoch, admin, reach, scanned, members })
            })?;
            r.end().then_some((sel, free, next, groups))
        })();
        let Some((mut sel, free, next, groups)) = ok else { return err(STATE, "unreadable state") };
        self.priority = sel.pop().flatten();
        self.secondary = sel.pop().flatten();
        self.active = sel.pop().flatten();
        self.free_relay = free;
        self.next_msg = self.next_msg.max(next);
        self.groups = groups;
        let (dev, name) = (self.device.clone(), self.name.clone());
        for g in self.groups.iter_mut() {
            for m in g.members.iter_mut().filter(|m| m.device == dev) { m.name = name.clone() }
        }
        Ok(())
    }
}

/// The label and urgency the core gives a status code (codes 1..7; others read "Status N").
pub fn status_label(code: u8) -> (String, bool) {
    match STATUS_LABELS.get((code as usize).wrapping_sub(1)) {
        Some(l) => (l.to_string(), code >= 6),
        None => (format!("Status {}", code), false),
    }
}

/// Voice note bytes (`RVN1` + 16 kHz 16-bit LE mono PCM) back to the PCM; empty when not a note.
pub fn note_pcm(note: &[u8]) -> Vec<u8> {
    match note.strip_prefix(NOTE_MAGIC) { Some(p) => p[..p.len() & !1].to_vec(), None => Vec::new() }
}
