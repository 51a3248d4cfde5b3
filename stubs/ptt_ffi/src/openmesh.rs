//! OpenMesh: the public nearby chat. A stand-in with its own frame format (not BitChat's):
//! `type, hops left, flags` then u16-length fields: sender id (8 bytes), nickname, and for a
//! message: message id u64, time ms u64, UTF-8 text. Types: 1 announce, 2 message, 3 leave.
//! Frames are flooded (each node passes a new frame on, except back to the link it came from).

use crate::wire::{derive, fields, fnv64, hex, random, split, W};
use std::collections::HashMap;

const ANNOUNCE: u8 = 1;
const MESSAGE: u8 = 2;
const LEAVE: u8 = 3;
const TTL: u8 = 5;
const MAX_TEXT: usize = 160;
const ANNOUNCE_MS: u64 = 30_000;
const GONE_MS: u64 = 120_000;
pub const SERVICE_UUID: &str = "6f1c0011-5b6e-4c1f-9a3d-2f7e8c4b1a90";
pub const CHARACTERISTIC_UUID: &str = "6f1c0012-5b6e-4c1f-9a3d-2f7e8c4b1a90";

pub struct OpenMesh {
    id: Vec<u8>,
    pub nick: String,
    peers: Vec<(Vec<u8>, String, u64)>,
    seen: HashMap<u64, u64>,
    next_announce: u64,
}

/// What one call hands back: frames to send (with the link to skip) and events (FfiOpenOutput).
#[derive(Default)]
pub struct Out { frames: Vec<(Vec<u8>, Option<u64>)>, events: Vec<Vec<u8>> }
impl Out {
    fn event(&mut self, f: impl FnOnce(&mut W)) { let mut w = W::new(); f(&mut w); self.events.push(w.done()) }
    pub fn bytes(&self) -> Vec<u8> {
        let mut w = W::new();
        w.seq(self.frames.iter(), |w, (b, except)| { w.bytes(b).opt(*except, |w, l| { w.u64(l); }); });
        w.seq(self.events.iter(), |w, e| { w.0.extend_from_slice(e); });
        w.done()
    }
}

impl OpenMesh {
    pub fn new(identity: &[u8], nick: String) -> OpenMesh {
        OpenMesh { id: derive("rptt-open", identity, 8), nick, peers: Vec::new(), seen: HashMap::new(), next_announce: 0 }
    }
    pub fn my_id(&self) -> String { hex(&self.id) }
    pub fn max_text() -> u32 { MAX_TEXT as u32 }

    fn frame(&mut self, kind: u8, extra: &[&[u8]], now: u64) -> Vec<u8> {
        let mut fs: Vec<&[u8]> = vec![&self.id, self.nick.as_bytes()];
        fs.extend_from_slice(extra);
        let f = fields(&[kind, TTL, 1], &fs);
        self.fresh(&f, now);
        f
    }
    fn fresh(&mut self, f: &[u8], now: u64) -> bool {
        let key = fnv64(&[&f[..1], f.get(2..).unwrap_or(&[])]);
        self.seen.retain(|_, t| now < *t + GONE_MS);
        self.seen.insert(key, now).is_none()
    }

    pub fn announce(&mut self, now: u64) -> Out {
        self.next_announce = now + ANNOUNCE_MS;
        let f = self.frame(ANNOUNCE, &[&now.to_be_bytes()], now);
        Out { frames: vec![(f, None)], events: vec![] }
    }

    pub fn leave(&mut self, now: u64) -> Out { let f = self.frame(LEAVE, &[], now); Out { frames: vec![(f, None)], events: vec![] } }

    pub fn send_text(&mut self, text: &str, now: u64) -> Out {
        let mut end = text.len().min(MAX_TEXT);
        while !text.is_char_boundary(end) { end -= 1 }
        let text = &text[..end];
        let mut out = Out::default();
        if text.trim().is_empty() { return out }
        let f = self.frame(MESSAGE, &[&random(8), &now.to_be_bytes(), text.as_bytes()], now);
        out.frames.push((f, None));
        let (id, nick) = (self.my_id(), self.nick.clone());
        out.event(|w| { w.tag(3).str(&id).str(&nick).str(text).u64(now).bool(true).bool(true); });
        out
    }

    pub fn on_frame(&mut self, link: u64, b: &[u8], now: u64) -> Out {
        let mut out = Out::default();
        if b.len() < 3 || !self.fresh(b, now) { return out }
        let Some(f) = split(b, 3) else { return out };
        if f.len() < 2 || f[0] == &self.id[..] { return out }
        let (id, nick) = (f[0].to_vec(), String::from_utf8_lossy(f[1]).into_owned());
        let idh = hex(&id);
        let known = self.peers.iter().position(|p| p.0 == id);
        match b[0] {
            LEAVE => if let Some(i) = known {
                self.peers.remove(i);
                out.event(|w| { w.tag(2).str(&idh); });
            },
            kind => {
                match known {
                    Some(i) => { self.peers[i].1 = nick.clone(); self.peers[i].2 = now }
                    None if kind == ANNOUNCE => {
                        self.peers.push((id, nick.clone(), now));
                        out.event(|w| { w.tag(1).str(&idh).str(&nick); });
                    }
                    None => {}
                }
                if kind == MESSAGE && f.len() >= 5 {
                    let (ts, text) = (crate::core::num(f[3]), String::from_utf8_lossy(f[4]).into_owned());
                    out.event(|w| { w.tag(3).str(&idh).str(&nick).str(&text).u64(ts).bool(known.is_some()).bool(false); });
                }
            }
        }
        if b[1] > 0 {
            let mut fwd = b.to_vec();
            fwd[1] -= 1;
            out.frames.push((fwd, Some(link)));
        }
        out
    }

    pub fn tick(&mut self, now: u64, links: u32) -> Out {
        let mut out = Out::default();
        let gone: Vec<String> = self.peers.iter().filter(|p| now >= p.2 + GONE_MS).map(|p| hex(&p.0)).collect();
        self.peers.retain(|p| now < p.2 + GONE_MS);
        for g in gone { out.event(|w| { w.tag(2).str(&g); }) }
        if links > 0 && now >= self.next_announce { out.frames.extend(self.announce(now).frames) }
        out
    }

    pub fn peers(&self) -> Vec<u8> {
        let mut w = W::new();
        w.seq(self.peers.iter(), |w, p| { w.str(&hex(&p.0)).str(&p.1); });
        w.done()
    }
}
