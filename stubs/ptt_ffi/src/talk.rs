//! Floor, live voice, voice notes, texts, statuses, private texts and their receipts.

use crate::core::{err, Core, Msg, PttError, BAD_ARGUMENT, MAX_DATAGRAM, P_VOICE, TEXT_TOO_LONG, UNKNOWN_PEER};
use crate::wire::unix_secs;
use std::collections::{HashMap, VecDeque};

const P_CLAIM: u8 = 2;
const P_RELEASE: u8 = 4;
const P_TEXT: u8 = 5;
const P_STATUS: u8 = 6;
const P_PRIVATE: u8 = 7;
const P_RECEIPT: u8 = 8;

const E_MIC_ON: i32 = 1;
const E_MIC_OFF: i32 = 2;
const E_FLOOR: i32 = 5;
const E_TEXT: i32 = 6;
const E_VOICE_NOTE: i32 = 8;
const E_STATUS: i32 = 21;
const E_TEXT_DELIVERY: i32 = 24;
const TONE_TALK_PERMIT: i32 = 1;
pub const TONE_BUSY: i32 = 2;
const FLOOR_IDLE: i32 = 1;
const FLOOR_TALKING: i32 = 3;
const FLOOR_RECEIVING: i32 = 4;

const MAX_TEXT: usize = 1000;
const BURST_END_MS: u64 = 1500; // a receive burst ends this long after its last voice frame
const SPEAKER_MAX: usize = 16000 * 2 * 10; // at most 10 s of PCM waits for the speaker
const VOICE_CHUNK: usize = 1280;
const NOTE_MAGIC: &[u8] = b"RVN1";
const STATUS_LABELS: [&str; 7] = ["OK", "On my way", "On scene", "Busy", "Back at base", "Need help", "Emergency"];

/// A burst being received: who holds the floor on a group, and the PCM so far.
struct Rx { group: Vec<u8>, from: Vec<u8>, name: String, burst: u32, pcm: Vec<u8>, last: u64, play: bool }
/// Our own burst: the group we hold the floor on.
struct Tx { group: Vec<u8>, burst: u32, seq: u32 }

#[derive(Default)]
pub struct Talk {
    pub next_msg: u64,
    pub next_burst: u32,
    /// Sent message id → (devices that acknowledged it, how many should).
    pending: HashMap<u64, (Vec<Vec<u8>>, u32)>,
    tx: Option<Tx>,
    rx: Vec<Rx>,
    /// The last bursts released (sender, burst): their voice datagrams may come after the release.
    ended: VecDeque<(Vec<u8>, u32)>,
    speaker: VecDeque<u8>,
}

fn u32f(v: u32) -> [u8; 4] { v.to_be_bytes() }
fn u64f(v: u64) -> [u8; 8] { v.to_be_bytes() }

impl Core {
    fn floor(&mut self, gid: &[u8], state: i32, talker: Option<(&str, bool)>) {
        self.ev(E_FLOOR, |w| {
            w.bytes(gid).tag(state);
            if let Some((n, v)) = talker { w.str(n).bool(v); }
        });
    }

    /// Handles the talk payloads; false for other kinds.
    pub fn on_talk(&mut self, m: &Msg) -> bool {
        let (gid, from) = (&m.gid[..], &m.from[..]);
        match m.kind {
            // Voice datagrams may come before the claim on the WebSocket.
            P_CLAIM => if !self.talk.rx.iter().any(|r| r.from == from && r.burst == m.num(0) as u32) {
                self.claim(gid, from, &m.name, m.num(0) as u32)
            },
            P_VOICE => {
                let burst = m.num(0) as u32;
                if self.talk.tx.as_ref().is_some_and(|t| t.group == gid) { return true }
                if self.talk.ended.iter().any(|e| e.0 == from && e.1 == burst) { return true }
                if !self.talk.rx.iter().any(|r| r.group == gid && r.from == from && r.burst == burst) {
                    self.claim(gid, from, &m.name, burst)
                }
                let t = &mut self.talk;
                let Some(r) = t.rx.iter_mut().find(|r| r.group == gid && r.from == from) else { return true };
                r.pcm.extend_from_slice(m.arg(2));
                r.last = self.now;
                if r.play {
                    t.speaker.extend(m.arg(2));
                    let over = t.speaker.len().saturating_sub(SPEAKER_MAX);
                    t.speaker.drain(..over);
                }
            }
            P_RELEASE => {
                self.talk.ended.push_front((from.to_vec(), m.num(0) as u32));
                self.talk.ended.truncate(8);
                if let Some(i) = self.talk.rx.iter().position(|r| r.group == gid && r.from == from) { self.end_rx(i) }
            }
            P_TEXT | P_PRIVATE => {
                let (id, ts, text) = (m.num(0), m.num(1) as u32, m.text(2));
                let g = if m.kind == P_TEXT { Some(gid) } else { None };
                self.ev(E_TEXT, |w| { w.opt(g, |w, g| { w.bytes(g); }).bytes(from).str(&m.name).str(&text).u64(id).u32(ts); });
                self.to_peer(from, gid, P_RECEIPT, &[&u64f(id)]);
            }
            P_STATUS => {
                let (id, ts, code) = (m.num(0), m.num(1) as u32, m.arg(2).first().copied().unwrap_or(0));
                let (label, urgent) = status_label(code);
                if let Some(x) = self.group_mut(gid).and_then(|g| g.members.iter_mut().find(|x| x.device == from)) {
                    x.status = Some((code, label.clone(), ts));
                }
                self.ev(E_STATUS, |w| { w.bytes(gid).bytes(from).str(&m.name).u8(code).str(&label).bool(urgent).u64(id).u32(ts); });
                self.changed();
                self.to_peer(from, gid, P_RECEIPT, &[&u64f(id)]);
            }
            P_RECEIPT => {
                let id = m.num(0);
                if let Some((acked, total)) = self.talk.pending.get_mut(&id) {
                    if !acked.iter().any(|a| a == from) { acked.push(from.to_vec()) }
                    let (a, t) = (acked.len() as u32, (*total).max(acked.len() as u32));
                    self.ev(E_TEXT_DELIVERY, |w| { w.u64(id).u32(a).u32(t); });
                }
            }
            _ => return false,
        }
        true
    }

    /// Another member takes the floor on `gid`. If we hold it too, the lower device id keeps it.
    fn claim(&mut self, gid: &[u8], from: &[u8], name: &str, burst: u32) {
        if self.talk.tx.as_ref().is_some_and(|t| t.group == gid) {
            if self.device[..] < *from { return }
            self.talk.tx = None;
            self.ev(E_MIC_OFF, |_| {});
            self.tone(TONE_BUSY);
        }
        if let Some(i) = self.talk.rx.iter().position(|r| r.group == gid) { self.end_rx(i) }
        let listened = [&self.active, &self.secondary, &self.priority].iter().any(|o| o.as_deref() == Some(gid))
            || self.group(gid).is_some_and(|g| g.scanned);
        let playing = self.talk.rx.iter().any(|r| r.play);
        let play = listened && (!playing || self.priority.as_deref() == Some(gid));
        if play && playing {
            for r in self.talk.rx.iter_mut() { r.play = false }
            self.talk.speaker.clear();
        }
        let verified = self.is_member(gid, from);
        let now = self.now;
        self.talk.rx.push(Rx { group: gid.to_vec(), from: from.to_vec(), name: name.into(), burst, pcm: Vec::new(), last: now, play });
        self.floor(gid, FLOOR_RECEIVING, Some((name, verified)));
    }

    fn end_rx(&mut self, i: usize) {
        let r = self.talk.rx.remove(i);
        self.floor(&r.group, FLOOR_IDLE, None);
        if !r.pcm.is_empty() {
            let ms = (r.pcm.len() / 32) as u32;
            let note = [NOTE_MAGIC, &r.pcm].concat();
            self.ev(E_VOICE_NOTE, |w| { w.bytes(&r.group).bytes(&r.from).str(&r.name).u32(r.burst).u32(ms).bytes(&note); });
        }
    }

    /// A group is going away: our burst on it stops, bursts received on it are dropped.
    pub fn talk_forget(&mut self, gid: &[u8]) {
        if self.talk.tx.as_ref().is_some_and(|t| t.group == gid) { self.ptt_up() }
        self.talk.rx.retain(|r| r.group != gid);
    }

    pub fn talk_tick(&mut self, now: u64) {
        while let Some(i) = self.talk.rx.iter().position(|r| now >= r.last + BURST_END_MS) { self.end_rx(i) }
    }
    pub fn talk_wakeup(&self) -> Option<u64> { self.talk.rx.iter().map(|r| r.last + BURST_END_MS).min() }

    pub fn playing_group(&self) -> Option<Vec<u8>> { self.talk.rx.iter().find(|r| r.play).map(|r| r.group.clone()) }

    pub fn ptt_down(&mut self) {
        if self.talk.tx.is_some() { return }
        self.roll_call_by_ptt();
        let Some(gid) = self.active.clone() else { return self.tone(TONE_BUSY) };
        if let Some(r) = self.talk.rx.iter().find(|r| r.group == gid) {
            // Refused: the floor stays with the talker.
            let (name, verified) = (r.name.clone(), self.is_member(&gid, &r.from));
            self.floor(&gid, FLOOR_RECEIVING, Some((&name, verified)));
            return self.tone(TONE_BUSY);
        }
        let burst = self.talk.next_burst;
        self.talk.next_burst = burst.wrapping_add(1);
        self.talk.tx = Some(Tx { group: gid.clone(), burst, seq: 0 });
        self.to_group(&gid, P_CLAIM, &[&u32f(burst)]);
        self.floor(&gid, FLOOR_TALKING, None);
        self.tone(TONE_TALK_PERMIT);
        self.ev(E_MIC_ON, |_| {});
    }

    pub fn ptt_up(&mut self) {
        let Some(t) = self.talk.tx.take() else { return };
        self.to_group(&t.group, P_RELEASE, &[&u32f(t.burst), &u32f(t.seq)]);
        self.ev(E_MIC_OFF, |_| {});
        self.floor(&t.group, FLOOR_IDLE, None);
    }

    /// Mic PCM (16-bit LE mono, 16 kHz) goes out as it is, in voice payloads small enough for
    /// the smallest mesh link (at most 1280 bytes of PCM each).
    pub fn push_mic(&mut self, pcm: &[u8]) {
        let Some((gid, burst)) = self.talk.tx.as_ref().map(|t| (t.group.clone(), t.burst)) else { return };
        let mut room = self.neighbours.iter().map(|n| n.max).min().unwrap_or(usize::MAX).saturating_sub(60 + self.name.len() + gid.len());
        if self.udp_up { room = room.min(MAX_DATAGRAM.saturating_sub(60 + self.name.len() + 3 * gid.len())) } // the relay frame around it
        let chunk = VOICE_CHUNK.min(room & !1).max(64);
        for c in pcm.chunks(chunk) {
            let seq = self.talk.tx.as_mut().map(|t| { t.seq += 1; t.seq }).unwrap_or(0);
            self.to_group(&gid, P_VOICE, &[&u32f(burst), &u32f(seq), c]);
        }
    }

    /// `samples` samples of LE PCM for the speaker (silence past what is due) and how many were real.
    pub fn fill_speaker(&mut self, samples: usize) -> (Vec<u8>, u32) {
        let n = (self.talk.speaker.len() / 2).min(samples);
        let mut pcm: Vec<u8> = self.talk.speaker.drain(..n * 2).collect();
        pcm.resize(samples * 2, 0);
        (pcm, n as u32)
    }

    // ---- texts ----
    pub fn msg_id(&mut self) -> u64 { self.talk.next_msg += 1; self.talk.next_msg }

    fn check_text(text: &str) -> Result<(), PttError> {
        if text.trim().is_empty() { return err(BAD_ARGUMENT, "empty text") }
        if text.len() > MAX_TEXT { return err(TEXT_TOO_LONG, "text too long") }
        Ok(())
    }

    pub fn send_text(&mut self, gid: &[u8], text: &str) -> Result<u64, PttError> {
        self.known(gid)?;
        Self::check_text(text)?;
        let id = self.msg_id();
        self.talk.pending.insert(id, (Vec::new(), self.others(gid).len() as u32));
        self.to_group(gid, P_TEXT, &[&u64f(id), &u32f(unix_secs()), text.as_bytes()]);
        Ok(id)
    }

    pub fn send_status(&mut self, gid: &[u8], code: u8) -> Result<u64, PttError> {
        self.known(gid)?;
        let (id, ts) = (self.msg_id(), unix_secs());
        self.talk.pending.insert(id, (Vec::new(), self.others(gid).len() as u32));
        let dev = self.device.clone();
        if let Some(m) = self.group_mut(gid).and_then(|g| g.members.iter_mut().find(|m| m.device == dev)) {
            m.status = Some((code, status_label(code).0, ts));
        }
        self.to_group(gid, P_STATUS, &[&u64f(id), &u32f(ts), &[code]]);
        self.changed();
        Ok(id)
    }

    pub fn send_private(&mut self, peer: &[u8], text: &str) -> Result<u64, PttError> {
        if peer == &self.device[..] || self.name_of(peer).is_none() { return err(UNKNOWN_PEER, "unknown peer") }
        Self::check_text(text)?;
        let id = self.msg_id();
        self.talk.pending.insert(id, (Vec::new(), 1));
        self.to_peer(peer, &[], P_PRIVATE, &[&u64f(id), &u32f(unix_secs()), text.as_bytes()]);
        Ok(id)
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
