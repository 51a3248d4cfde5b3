//! The core's state, queues, groups, the relay link (WebSocket frames, and UDP datagrams for live
//! voice: lib.rs) and mesh links, and the payload dispatch.
//! Events and outputs are queued already lowered to their UniFFI bytes (see `ev` and `frame`);
//! talk.rs, ops.rs and place.rs add the members of each area as further `impl Core` blocks.

use crate::wire::{derive, fields, fnv64, hex, random, split, unhex, R, W};
use std::collections::{HashMap, VecDeque};

/// A PttError: its 1-based tag in the Kotlin converter, and a message.
pub struct PttError(pub i32, pub String);
pub const UNKNOWN_GROUP: i32 = 1;
pub const INVALID_INVITE: i32 = 3;
pub const BAD_SIGNATURE: i32 = 4;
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
pub const P_ANNOUNCE: u8 = 1;
pub const P_VOICE: u8 = 3;
pub const P_LEAVE: u8 = 9;

// FfiEvent tags used here and in the other modules.
pub const E_TONE: i32 = 3;
pub const E_PROMPT: i32 = 4;
const E_DEVICE_MESSAGE: i32 = 7;
const E_PEER_SEEN: i32 = 13;
const E_TRANSPORT: i32 = 14;
const E_RELAY_STATUS: i32 = 15;
const E_ACTIVE_GROUP: i32 = 16;
const E_GROUPS_CHANGED: i32 = 17;
const E_WARNING: i32 = 28;
const RELAY_DISCONNECTED: i32 = 1;
const RELAY_READY: i32 = 3;

const MAX_GROUPS: usize = 32;
const ANNOUNCE_MS: u64 = 30_000; // members re-announce while a link is up
const ONLINE_MS: u64 = 90_000; // a member silent for longer is seen anew on its next announce
const DEDUPE_MS: u64 = 10_000; // a payload seen again within this time (other link, mesh echo) is dropped
const MESH_TTL: u8 = 4; // mesh hops a payload may still take
pub const MAX_DATAGRAM: usize = 1200; // longest relay datagram the app accepts

pub struct Member { pub device: Vec<u8>, pub name: String, pub last_seen: Option<u64>, pub status: Option<(u8, String, u32)> }

/// A private call's side of a two-member group.
pub struct Call { pub peer: Vec<u8>, pub peer_name: String, pub incoming: bool }

pub struct Group {
    pub id: Vec<u8>, pub name: String, pub edition: i32, pub channel: Option<u8>, pub epoch: u32,
    pub admin: bool, pub reach: bool, pub scanned: bool, pub members: Vec<Member>, pub call: Option<Call>,
}

/// One mesh neighbour: link id, neighbour id, largest frame the link carries.
pub struct Neighbour { pub link: u32, pub id: u64, pub max: usize }

/// A received payload, split: kind, group id, sender, sender name, the kind's own fields.
pub struct Msg<'a> { pub kind: u8, pub gid: Vec<u8>, pub from: Vec<u8>, pub name: String, pub x: Vec<&'a [u8]> }
impl Msg<'_> {
    pub fn arg(&self, i: usize) -> &[u8] { self.x.get(i).copied().unwrap_or(&[]) }
    pub fn num(&self, i: usize) -> u64 { num(self.arg(i)) }
    pub fn text(&self, i: usize) -> String { String::from_utf8_lossy(self.arg(i)).into_owned() }
}

#[derive(Default)]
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
    pub events: VecDeque<Vec<u8>>,
    pub outputs: VecDeque<Vec<u8>>,
    pub relay_up: bool,
    /// The relay's UDP ingress (the relay's host and port number) while the relay is up, and
    /// whether the ingress has answered this core's registration.
    pub udp: Option<(String, u16)>,
    pub udp_up: bool,
    pub neighbours: Vec<Neighbour>,
    pub next_announce: u64,
    pub recent: HashMap<u64, u64>,
    pub now: u64,
    pub talk: crate::talk::Talk,
    pub ops: crate::ops::Ops,
    pub place: crate::place::Place,
    pub org: crate::org::Org,
}

/// The UDP ingress of a relay URL (`ws[s]://host[:port]/...`): the same host and port number.
fn ingress(url: &str) -> Option<(String, u16)> {
    let (scheme, rest) = url.trim().split_once("://")?;
    let auth = rest.split('/').next()?;
    let dflt = if scheme.eq_ignore_ascii_case("wss") { 443 } else { 80 };
    match auth.rsplit_once(':') {
        Some((h, p)) => Some((h.to_string(), p.parse().ok()?)),
        None => Some((auth.to_string(), dflt)),
    }
}

pub fn num(f: &[u8]) -> u64 { f.iter().fold(0u64, |a, &b| a << 8 | b as u64) }

/// The 64 public identity bytes derived from the 64 secret ones (no real key pair: a stand-in).
pub fn public_of(identity: &[u8]) -> Vec<u8> { derive("rptt-public", identity, 64) }

impl Core {
    pub fn new(name: String, relay_url: Option<String>, identity: &[u8]) -> Core {
        let public = public_of(identity);
        let mut c = Core { name, relay_url, device: public[..8].to_vec(), public, ..Default::default() };
        let seed = random(12);
        c.talk.next_msg = num(&seed[..4]) << 20;
        c.talk.next_burst = num(&seed[4..8]) as u32;
        c.ops.next_id = num(&seed[8..]) as u32;
        c
    }

    pub fn fingerprint(&self) -> String {
        let h = hex(&derive("rptt-fingerprint", &self.public, 8)).to_uppercase();
        h.as_bytes().chunks(4).map(|c| String::from_utf8_lossy(c).into_owned()).collect::<Vec<_>>().join(" ")
    }

    // ---- queues ----
    pub fn ev(&mut self, tag: i32, f: impl FnOnce(&mut W)) {
        let mut w = W::new();
        w.tag(tag);
        f(&mut w);
        self.events.push_back(w.done());
    }
    pub fn poll_event(&mut self) -> Option<Vec<u8>> { self.events.pop_front() }
    pub fn poll_output(&mut self) -> Option<Vec<u8>> { self.outputs.pop_front() }
    pub fn tone(&mut self, t: i32) { self.ev(E_TONE, |w| { w.tag(t); }) }
    pub fn changed(&mut self) { self.ev(E_GROUPS_CHANGED, |_| {}) }

    /// Queues one relay frame as FfiOutput.Relay; frames made while the relay is down are dropped.
    fn frame(&mut self, kind: u8, fs: &[&[u8]]) {
        if self.relay_up { self.outputs.push_back(W::new().tag(2).bytes(&fields(&[kind], fs)).done()) }
    }

    /// Queues one relay frame as FfiOutput.RelayDatagram to the relay's UDP ingress.
    fn datagram(&mut self, kind: u8, fs: &[&[u8]]) {
        if let Some((host, port)) = self.udp.clone() { self.outputs.push_back(W::new().tag(3).str(&host).u16(port).bytes(&fields(&[kind], fs)).done()) }
    }

    /// Queues a payload as FfiOutput.Mesh on every link that carries its size (all neighbours of
    /// the link, except the one it came from).
    fn mesh_out(&mut self, p: &[u8], from: Option<(u32, u64)>) {
        let mut links: Vec<(u32, usize)> = Vec::new();
        for n in &self.neighbours {
            match links.iter_mut().find(|l| l.0 == n.link) { Some(l) => l.1 = l.1.min(n.max), None => links.push((n.link, n.max)) }
        }
        for (link, max) in links {
            if p.len() > max { continue }
            let mut w = W::new();
            w.tag(1).u32(link);
            match from { Some((l, nb)) if l == link => w.tag(2).u64(nb), _ => w.tag(1) };
            self.outputs.push_back(w.bytes(p).done());
        }
    }

    /// Sends a payload to a group (`dest` None) or to one device, over the relay and the mesh.
    /// Returns (went to the relay, mesh copies queued).
    pub fn send(&mut self, kind: u8, gid: &[u8], dest: Option<&[u8]>, extra: &[&[u8]]) -> (bool, u32) {
        let flags = if kind == P_VOICE { 0 } else { 1 }; // byte 2 bit 0: must not be dropped
        let mut fs: Vec<&[u8]> = vec![gid, &self.device, self.name.as_bytes(), dest.unwrap_or(&[])];
        fs.extend_from_slice(extra);
        let p = fields(&[kind, MESH_TTL, flags], &fs);
        self.fresh(&p);
        match dest {
            None if kind == P_VOICE && self.udp_up => self.datagram(GROUP, &[hex(gid).as_bytes(), &p]),
            None => self.frame(GROUP, &[hex(gid).as_bytes(), &p]),
            Some(d) => self.frame(PEER, &[hex(d).as_bytes(), &p]),
        }
        let before = self.outputs.len();
        self.mesh_out(&p, None);
        (self.relay_up, (self.outputs.len() - before) as u32)
    }
    pub fn to_group(&mut self, gid: &[u8], kind: u8, extra: &[&[u8]]) { self.send(kind, gid, None, extra); }
    pub fn to_peer(&mut self, peer: &[u8], gid: &[u8], kind: u8, extra: &[&[u8]]) { self.send(kind, gid, Some(peer), extra); }

    /// False when this payload (ignoring its hop count) was seen in the last DEDUPE_MS.
    fn fresh(&mut self, p: &[u8]) -> bool {
        let key = fnv64(&[&p[..1.min(p.len())], p.get(2..).unwrap_or(&[])]);
        let now = self.now;
        if self.recent.len() > 4096 { self.recent.retain(|_, t| now < *t + DEDUPE_MS) }
        match self.recent.insert(key, now) { Some(t) => now >= t + DEDUPE_MS, None => true }
    }

    // ---- groups ----
    pub fn group(&self, gid: &[u8]) -> Option<&Group> { self.groups.iter().find(|g| g.id == gid) }
    pub fn group_mut(&mut self, gid: &[u8]) -> Option<&mut Group> { self.groups.iter_mut().find(|g| g.id == gid) }
    pub fn known(&self, gid: &[u8]) -> Result<(), PttError> {
        if self.group(gid).is_some() { Ok(()) } else { err(UNKNOWN_GROUP, "unknown group") }
    }
    pub fn member(&self, dev: &[u8], name: &str) -> Member { Member { device: dev.to_vec(), name: name.into(), last_seen: None, status: None } }
    pub fn is_member(&self, gid: &[u8], dev: &[u8]) -> bool { self.group(gid).is_some_and(|g| g.members.iter().any(|m| m.device == dev)) }
    pub fn name_of(&self, dev: &[u8]) -> Option<String> {
        self.groups.iter().flat_map(|g| g.members.iter()).find(|m| m.device == dev).map(|m| m.name.clone())
    }
    pub fn others(&self, gid: &[u8]) -> Vec<&Member> { self.group(gid).map_or(vec![], |g| g.members.iter().filter(|m| m.device != self.device).collect()) }

    pub fn create_group(&mut self, name: &str, channel: Option<u8>, reach: bool) -> Result<Vec<u8>, PttError> {
        let name = name.trim();
        if name.is_empty() { return err(BAD_ARGUMENT, "empty group name") }
        if name.len() > 64 { return err(TEXT_TOO_LONG, "group name too long") }
        let me = self.member(&self.device, &self.name);
        let g = Group { id: random(16), name: name.into(), edition: 1, channel, epoch: 1, admin: true, reach, scanned: false, members: vec![me], call: None };
        self.add_group(g)
    }

    pub fn add_group(&mut self, g: Group) -> Result<Vec<u8>, PttError> {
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
        let mut members = vec![self.member(&self.device, &self.name)];
        if inviter != self.device { members.push(self.member(&inviter, &iname)) }
        self.add_group(Group { id, name, edition, channel, epoch, admin: false, reach, scanned: false, members, call: None })
    }

    /// Drops a group here (telling its members and the relay); the active group moves on.
    pub fn drop_group(&mut self, gid: &[u8]) {
        self.talk_forget(gid);
        self.to_group(gid, P_LEAVE, &[]);
        self.frame(LEAVE, &[hex(gid).as_bytes()]);
        self.groups.retain(|g| g.id != gid);
        for s in [&mut self.secondary, &mut self.priority] { if s.as_deref() == Some(gid) { *s = None } }
        if self.active.as_deref() == Some(gid) {
            self.active = None;
            if let Some(first) = self.groups.first().map(|g| g.id.clone()) { self.set_active(&first) }
        }
        self.changed();
    }

    pub fn leave_group(&mut self, gid: &[u8]) -> Result<(), PttError> {
        self.known(gid)?;
        self.drop_group(gid);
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

    /// Marks `from` seen on `gid` (adding it when `add`); PeerSeen when it is new or back after silence.
    fn seen(&mut self, gid: &[u8], from: &[u8], name: &str, now: u64, add: bool) {
        let Some(g) = self.group_mut(gid) else { return };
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
    }

    pub fn transport(&self) -> i32 {
        match (self.relay_up, !self.neighbours.is_empty()) { (true, true) => 2, (true, false) => 1, _ => 3 }
    }
    fn transport_changed(&mut self, before: i32) {
        let now = self.transport();
        if now == before { return }
        for id in self.groups.iter().map(|g| g.id.clone()).collect::<Vec<_>>() {
            self.ev(E_TRANSPORT, |w| { w.bytes(&id).tag(now); });
        }
    }

    pub fn groups_bytes(&self) -> Vec<u8> {
        let mut w = W::new();
        w.seq(self.groups.iter(), |w, g| {
            w.bytes(&g.id).str(&g.name).tag(g.edition).opt(g.channel, |w, c| { w.u8(c); }).u32(g.epoch);
            w.bool(g.admin).bool(false).bool(g.reach).bool(self.relay_up);
            w.seq(g.members.iter(), |w, m| {
                w.bytes(&m.device).str(&m.name).tag(1).u8(0).opt(m.last_seen, |w, t| { w.u64(t); });
                w.bool(m.device == self.device).bool(false);
                w.opt(m.status.as_ref(), |w, s| { w.u8(s.0).str(&s.1).u32(s.2); });
            });
            let is = |o: &Option<Vec<u8>>| o.as_deref() == Some(&g.id[..]);
            w.tag(self.transport()).bool(is(&self.active)).bool(is(&self.secondary)).bool(g.scanned).bool(is(&self.priority));
            let c = g.call.as_ref();
            w.bool(c.is_some()).bool(c.is_some_and(|c| c.incoming)).str(c.map_or("", |c| &c.peer_name)).bytes(c.map_or(&[], |c| &c.peer));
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
        let before = self.transport();
        self.relay_up = true;
        let (dev, name) = (hex(&self.device), self.name.clone());
        self.frame(HELLO, &[dev.as_bytes(), name.as_bytes()]);
        if let Some(h) = self.hello.clone() { self.frame(DEVICE, &[h.as_bytes()]) }
        self.enroll_hello();
        self.ev(E_RELAY_STATUS, |w| { w.tag(RELAY_READY); });
        for id in self.groups.iter().map(|g| g.id.clone()).collect::<Vec<_>>() {
            self.frame(JOIN, &[hex(&id).as_bytes()]);
            self.to_group(&id, P_ANNOUNCE, &[&[1]]);
        }
        self.transport_changed(before);
        self.next_announce = now + ANNOUNCE_MS;
        self.udp = ingress(&self.relay_target());
        self.udp_register();
    }

    /// Registers at the relay's UDP ingress: a HELLO(hex device id) datagram, answered with the same.
    fn udp_register(&mut self) {
        let dev = hex(&self.device);
        self.datagram(HELLO, &[dev.as_bytes()]);
    }

    /// Link lost: pending relay frames go, and the next target is tried (primary, then each
    /// alternate in turn).
    pub fn relay_disconnected(&mut self, _now: u64) {
        if !self.relay_up { return }
        let before = self.transport();
        self.relay_up = false;
        (self.udp, self.udp_up) = (None, false);
        self.outputs.retain(|o| o[..4] != [0, 0, 0, 2] && o[..4] != [0, 0, 0, 3]);
        self.ev(E_RELAY_STATUS, |w| { w.tag(RELAY_DISCONNECTED); });
        self.transport_changed(before);
        if !self.alternates.is_empty() { self.alt = (self.alt + 1) % (self.alternates.len() + 1) }
    }

    pub fn send_device(&mut self, json: &str) -> bool {
        self.frame(DEVICE, &[json.as_bytes()]);
        self.relay_up
    }

    pub fn on_relay_bytes(&mut self, b: &[u8], now: u64) {
        self.now = now;
        let Some(&kind) = b.first() else { return };
        let Some(f) = split(b, 1) else { return };
        match (kind, f.as_slice()) {
            (GROUP, [_, p]) | (PEER, [_, p]) => if self.fresh(p) { self.on_payload(p, now) },
            (DEVICE, [json]) => {
                let j = String::from_utf8_lossy(json).into_owned();
                self.ev(E_DEVICE_MESSAGE, |w| { w.str(&j); });
                self.on_device_json(&j);
            }
            (ERROR, [code, ..]) => {
                let c = String::from_utf8_lossy(code).into_owned();
                self.ev(E_WARNING, |w| { w.tag(3).str(&c); });
            }
            _ => {}
        }
    }

    /// A datagram from the UDP ingress: its answer to our HELLO, or a frame as on the WebSocket.
    pub fn on_relay_datagram(&mut self, b: &[u8], now: u64) {
        if !self.relay_up { return }
        if b.first() != Some(&HELLO) { return self.on_relay_bytes(b, now) }
        let dev = hex(&self.device);
        if self.udp_up || !split(b, 1).is_some_and(|f| f.first() == Some(&dev.as_bytes())) { return }
        self.udp_up = true;
        self.ev(E_RELAY_STATUS, |w| { w.tag(RELAY_READY); });
    }

    // ---- mesh ----
    pub fn neighbour_up(&mut self, link: u32, id: u64, max: usize) {
        let before = self.transport();
        self.neighbours.retain(|n| !(n.link == link && n.id == id));
        self.neighbours.push(Neighbour { link, id, max });
        for gid in self.groups.iter().map(|g| g.id.clone()).collect::<Vec<_>>() { self.to_group(&gid, P_ANNOUNCE, &[&[1]]) }
        self.transport_changed(before);
    }
    pub fn neighbour_down(&mut self, link: u32, id: u64) {
        let before = self.transport();
        self.neighbours.retain(|n| !(n.link == link && n.id == id));
        self.transport_changed(before);
    }

    /// A mesh frame (a payload): handled when it is for us or the group, passed on while hops remain.
    pub fn on_mesh_bytes(&mut self, link: u32, nb: u64, b: &[u8], now: u64) {
        self.now = now;
        if b.len() < 3 || !self.fresh(b) { return }
        let Some(f) = split(b, 3) else { return };
        if f.len() < 4 || f[1] == &self.device[..] { return }
        let to_me = f[3] == &self.device[..];
        if f[3].is_empty() || to_me { self.on_payload(b, now) }
        if !to_me && b[1] > 0 {
            let mut fwd = b.to_vec();
            fwd[1] -= 1;
            self.mesh_out(&fwd, Some((link, nb)));
        }
    }

    /// One payload from another core: `kind, hops left, flags` then fields group id, sender
    /// device id, sender name, destination device id (empty: the group), the kind's own fields.
    pub fn on_payload(&mut self, p: &[u8], now: u64) {
        self.now = now;
        let Some(f) = split(p, 3) else { return };
        if f.len() < 4 || f[1] == &self.device[..] { return }
        let m = Msg { kind: p[0], gid: f[0].to_vec(), from: f[1].to_vec(), name: String::from_utf8_lossy(f[2]).into_owned(), x: f[4..].to_vec() };
        if !m.gid.is_empty() {
            if self.group(&m.gid).is_none() { return self.on_stranger(&m) }
            self.seen(&m.gid, &m.from, &m.name, now, m.kind == P_ANNOUNCE);
        }
        match m.kind {
            P_ANNOUNCE if !m.gid.is_empty() => if m.arg(0) == [1] { self.to_peer(&m.from, &m.gid, P_ANNOUNCE, &[&[0]]) },
            P_LEAVE if !m.gid.is_empty() => {
                let g = self.group_mut(&m.gid).unwrap();
                g.members.retain(|x| x.device != m.from);
                if g.call.is_some() { self.end_call(&m.gid) }
                self.changed();
            }
            _ => if !self.on_talk(&m) && !self.on_ops(&m) { self.on_place(&m); },
        }
    }

    // ---- time ----
    pub fn tick(&mut self, now: u64) {
        self.now = now;
        self.talk_tick(now);
        self.ops_tick(now);
        self.place_tick(now);
        if (self.relay_up || !self.neighbours.is_empty()) && now >= self.next_announce {
            self.next_announce = now + ANNOUNCE_MS;
            for id in self.groups.iter().map(|g| g.id.clone()).collect::<Vec<_>>() { self.to_group(&id, P_ANNOUNCE, &[&[0]]) }
            if self.relay_up && !self.udp_up { self.udp_register() }
        }
    }

    pub fn next_wakeup(&self) -> Option<u64> {
        let linked = self.relay_up || !self.neighbours.is_empty();
        [self.talk_wakeup(), self.ops_wakeup(), self.place_wakeup(), linked.then_some(self.next_announce)].into_iter().flatten().min()
    }

    // ---- state ----
    /// Export: u8 version 1, then (UniFFI encoding) active, secondary, priority as Option<bytes>,
    /// free relay, next message id, Option<enrollment (link, org?, pending)>, and the groups
    /// (calls left out) with the members seen.
    pub fn export(&self) -> Vec<u8> {
        let mut w = W::new();
        w.u8(1);
        for o in [&self.active, &self.secondary, &self.priority] { w.opt(o.as_ref(), |w, v| { w.bytes(v); }); }
        w.str(&self.free_relay).u64(self.talk.next_msg);
        w.opt(self.org.link.as_ref(), |w, l| { w.str(l).opt(self.org.org.as_ref(), |w, o| { w.str(o); }).bool(self.org.pending); });
        let kept: Vec<&Group> = self.groups.iter().filter(|g| g.call.is_none()).collect();
        w.seq(kept.into_iter(), |w, g| {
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
            let org = r.opt(|r| Some(crate::org::Org { link: Some(r.str()?), org: r.opt(|r| r.str())?, pending: r.bool()? }))?;
            let groups = r.seq(|r| {
                let (id, name, edition, channel, epoch) = (r.bytes()?, r.str()?, r.u8()? as i32, r.opt(|r| r.u8())?, r.u32()?);
                let (admin, reach, scanned) = (r.bool()?, r.bool()?, r.bool()?);
                let members = r.seq(|r| Some(Member {
                    device: r.bytes()?, name: r.str()?, last_seen: r.opt(|r| r.u64())?,
                    status: r.opt(|r| Some((r.u8()?, r.str()?, r.u32()?)))?,
                }))?;
                Some(Group { id, name, edition, channel, epoch, admin, reach, scanned, members, call: None })
            })?;
            r.end().then_some((sel, free, next, org, groups))
        })();
        let Some((mut sel, free, next, org, groups)) = ok else { return err(STATE, "unreadable state") };
        self.priority = sel.pop().flatten();
        self.secondary = sel.pop().flatten();
        self.active = sel.pop().flatten();
        self.free_relay = free;
        self.org = org.unwrap_or_default();
        self.talk.next_msg = self.talk.next_msg.max(next);
        self.groups = groups;
        let (dev, name) = (self.device.clone(), self.name.clone());
        for g in self.groups.iter_mut() {
            for m in g.members.iter_mut().filter(|m| m.device == dev) { m.name = name.clone() }
        }
        Ok(())
    }
}
