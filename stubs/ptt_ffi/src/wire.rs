//! Byte formats: UniFFI's big-endian lowering (W / R), and the relay frame / payload fields
//! (u16 big-endian length + bytes).

/// Writer for UniFFI values: big-endian, strings and bytes with an i32 length,
/// options with a tag byte, sequences with an i32 count, enums with a 1-based i32 tag.
#[derive(Default)]
pub struct W(pub Vec<u8>);

impl W {
    pub fn new() -> W { W(Vec::new()) }
    pub fn u8(&mut self, v: u8) -> &mut W { self.0.push(v); self }
    pub fn bool(&mut self, v: bool) -> &mut W { self.u8(v as u8) }
    pub fn u16(&mut self, v: u16) -> &mut W { self.0.extend_from_slice(&v.to_be_bytes()); self }
    pub fn u32(&mut self, v: u32) -> &mut W { self.0.extend_from_slice(&v.to_be_bytes()); self }
    pub fn i32(&mut self, v: i32) -> &mut W { self.u32(v as u32) }
    pub fn u64(&mut self, v: u64) -> &mut W { self.0.extend_from_slice(&v.to_be_bytes()); self }
    pub fn bytes(&mut self, v: &[u8]) -> &mut W { self.i32(v.len() as i32); self.0.extend_from_slice(v); self }
    pub fn str(&mut self, v: &str) -> &mut W { self.bytes(v.as_bytes()) }
    pub fn tag(&mut self, t: i32) -> &mut W { self.i32(t) }
    pub fn opt<T>(&mut self, v: Option<T>, f: impl FnOnce(&mut W, T)) -> &mut W {
        match v { None => self.u8(0), Some(x) => { self.u8(1); f(self, x); self } }
    }
    pub fn seq<T>(&mut self, v: impl ExactSizeIterator<Item = T>, mut f: impl FnMut(&mut W, T)) -> &mut W {
        self.i32(v.len() as i32);
        for x in v { f(self, x) }
        self
    }
    pub fn done(&mut self) -> Vec<u8> { std::mem::take(&mut self.0) }
}

/// Reader for the same format; every read fails with None when the bytes run out.
pub struct R<'a> { pub b: &'a [u8], pub p: usize }

impl<'a> R<'a> {
    pub fn new(b: &'a [u8]) -> R<'a> { R { b, p: 0 } }
    pub fn take(&mut self, n: usize) -> Option<&'a [u8]> {
        let s = self.b.get(self.p..self.p.checked_add(n)?)?;
        self.p += n;
        Some(s)
    }
    pub fn u8(&mut self) -> Option<u8> { Some(self.take(1)?[0]) }
    pub fn bool(&mut self) -> Option<bool> { Some(self.u8()? != 0) }
    pub fn u16(&mut self) -> Option<u16> { Some(u16::from_be_bytes(self.take(2)?.try_into().ok()?)) }
    pub fn u32(&mut self) -> Option<u32> { Some(u32::from_be_bytes(self.take(4)?.try_into().ok()?)) }
    pub fn i32(&mut self) -> Option<i32> { Some(self.u32()? as i32) }
    pub fn u64(&mut self) -> Option<u64> { Some(u64::from_be_bytes(self.take(8)?.try_into().ok()?)) }
    pub fn bytes(&mut self) -> Option<Vec<u8>> { let n = self.i32()?; Some(self.take(usize::try_from(n).ok()?)?.to_vec()) }
    pub fn str(&mut self) -> Option<String> { String::from_utf8(self.bytes()?).ok() }
    pub fn opt<T>(&mut self, f: impl FnOnce(&mut R<'a>) -> Option<T>) -> Option<Option<T>> {
        match self.u8()? { 0 => Some(None), _ => Some(Some(f(self)?)) }
    }
    pub fn seq<T>(&mut self, mut f: impl FnMut(&mut R<'a>) -> Option<T>) -> Option<Vec<T>> {
        let n = usize::try_from(self.i32()?).ok()?;
        (0..n).map(|_| f(self)).collect()
    }
    pub fn end(&self) -> bool { self.p == self.b.len() }
}

/// A relay frame or a payload: a kind byte (plus, for payloads, two header bytes), then fields,
/// each a u16 big-endian length and the bytes.
pub fn fields(head: &[u8], fs: &[&[u8]]) -> Vec<u8> {
    let mut v = head.to_vec();
    for f in fs {
        let n = f.len().min(u16::MAX as usize);
        v.extend_from_slice(&(n as u16).to_be_bytes());
        v.extend_from_slice(&f[..n]);
    }
    v
}

/// Splits the fields after `skip` header bytes; None when a length runs past the end.
pub fn split(b: &[u8], skip: usize) -> Option<Vec<&[u8]>> {
    let mut out = Vec::new();
    let mut p = skip;
    if b.len() < skip { return None }
    while p < b.len() {
        let n = u16::from_be_bytes([b[p], *b.get(p + 1)?]) as usize;
        out.push(b.get(p + 2..p + 2 + n)?);
        p += 2 + n;
    }
    Some(out)
}

pub fn hex(b: &[u8]) -> String { b.iter().map(|x| format!("{:02x}", x)).collect() }

pub fn unhex(s: &str) -> Option<Vec<u8>> {
    if s.len() % 2 != 0 { return None }
    (0..s.len()).step_by(2).map(|i| u8::from_str_radix(s.get(i..i + 2)?, 16).ok()).collect()
}

pub fn fnv64(parts: &[&[u8]]) -> u64 {
    let mut h: u64 = 0xcbf29ce484222325;
    for p in parts { for &b in *p { h = (h ^ b as u64).wrapping_mul(0x100000001b3) } }
    h
}

/// `n` bytes derived from `data` under `tag` (FNV-1a-64 blocks; a stand-in, not a KDF).
pub fn derive(tag: &str, data: &[u8], n: usize) -> Vec<u8> {
    (0..(n + 7) / 8 as usize).flat_map(|i| fnv64(&[tag.as_bytes(), &[i as u8], data]).to_be_bytes()).take(n).collect()
}

/// Random bytes from /dev/urandom (falls back to time-derived bytes if it cannot be read).
pub fn random(n: usize) -> Vec<u8> {
    use std::io::Read;
    let mut v = vec![0u8; n];
    let ok = std::fs::File::open("/dev/urandom").and_then(|mut f| f.read_exact(&mut v)).is_ok();
    if !ok {
        let t = std::time::SystemTime::now().duration_since(std::time::UNIX_EPOCH).map(|d| d.as_nanos()).unwrap_or(0);
        v = derive("rnd", &t.to_be_bytes(), n);
    }
    v
}

pub fn unix_secs() -> u32 {
    std::time::SystemTime::now().duration_since(std::time::UNIX_EPOCH).map(|d| d.as_secs() as u32).unwrap_or(0)
}
