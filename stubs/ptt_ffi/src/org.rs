//! Enrollment with an organisation, over the relay's DEVICE frames (JSON text).
//!
//! Device → server, after HELLO on every connection while an enrollment is open:
//! `{"t":"enroll","link":"rptt://enroll#…","device":"<hex device id>","name":"<display name>"}`.
//! Server → device frames the core acts on (each is also passed on as a DeviceMessage event):
//! `pending {org}` (enrolled, waiting for approval), `approved`, `enrolled {org}`,
//! `enroll_failed`, `revoked`, `group {link: rptt://join#…}` (the org adds a channel),
//! `group_removed {group: hex id}`.

use crate::core::{err, Core, PttError, INVALID_INVITE};
use crate::wire::{hex, unhex, W};

const E_ENROLLED: i32 = 25;
const E_REVOKED: i32 = 26;
const E_ENROLL_FAILED: i32 = 27;

#[derive(Default)]
pub struct Org { pub link: Option<String>, pub org: Option<String>, pub pending: bool }

/// The string value of `key` in a flat JSON object (enough for the server's frames).
pub fn json_str(json: &str, key: &str) -> Option<String> {
    let at = json.find(&format!("\"{}\"", key))? + key.len() + 2;
    let rest = json[at..].trim_start().strip_prefix(':')?.trim_start().strip_prefix('"')?;
    let (mut out, mut chars) = (String::new(), rest.chars());
    while let Some(c) = chars.next() {
        match c {
            '"' => return Some(out),
            '\\' => match chars.next()? {
                'n' => out.push('\n'),
                't' => out.push('\t'),
                'u' => out.push(char::from_u32(u32::from_str_radix(&chars.by_ref().take(4).collect::<String>(), 16).ok()?)?),
                e => out.push(e),
            },
            c => out.push(c),
        }
    }
    None
}

pub fn json_quote(s: &str) -> String {
    let mut out = String::from("\"");
    for c in s.chars() {
        match c {
            '"' | '\\' => { out.push('\\'); out.push(c) }
            c if (c as u32) < 0x20 => out.push_str(&format!("\\u{:04x}", c as u32)),
            c => out.push(c),
        }
    }
    out + "\""
}

impl Core {
    pub fn enroll(&mut self, link: &str) -> Result<(), PttError> {
        let link = link.trim();
        if !link.starts_with("rptt://enroll#") || link.len() <= "rptt://enroll#".len() { return err(INVALID_INVITE, "not an enrollment link") }
        self.org = Org { link: Some(link.into()), org: None, pending: true };
        self.enroll_hello();
        Ok(())
    }

    /// Presents the open enrollment to the server (now, and after each relay HELLO).
    pub fn enroll_hello(&mut self) {
        let Some(link) = self.org.link.clone().filter(|_| self.org.pending) else { return };
        let json = format!("{{\"t\":\"enroll\",\"link\":{},\"device\":\"{}\",\"name\":{}}}", json_quote(&link), hex(&self.device), json_quote(&self.name));
        self.send_device(&json);
    }

    /// FfiEnrollment: relay URL, org name, pending.
    pub fn enrollment(&self) -> Vec<u8> {
        let mut w = W::new();
        w.str(&self.relay_target()).opt(self.org.org.as_ref(), |w, o| { w.str(o); }).bool(self.org.pending);
        w.done()
    }

    pub fn on_device_json(&mut self, json: &str) {
        let org = json_str(json, "org").filter(|o| !o.is_empty());
        match json_str(json, "t").as_deref() {
            Some("pending") | Some("enrolled") => {
                let first = self.org.org.is_none();
                let name = org.or(self.org.org.clone()).unwrap_or_default();
                self.org.org = Some(name.clone());
                self.org.pending = json_str(json, "t").as_deref() == Some("pending");
                if first { self.ev(E_ENROLLED, |w| { w.str(&name); }) }
            }
            Some("approved") => self.org.pending = false,
            Some("enroll_failed") if self.org.link.is_some() => {
                self.org = Default::default();
                self.ev(E_ENROLL_FAILED, |_| {});
            }
            Some("revoked") => {
                self.org = Default::default();
                for gid in self.groups.iter().filter(|g| g.edition == 3).map(|g| g.id.clone()).collect::<Vec<_>>() { self.drop_group(&gid) }
                self.ev(E_REVOKED, |_| {});
            }
            Some("group") => { if let Some(l) = json_str(json, "link") { let _ = self.join(&l); } }
            Some("group_removed") => {
                if let Some(g) = json_str(json, "group").and_then(|h| unhex(&h)).filter(|g| self.group(g).is_some()) { self.drop_group(&g) }
            }
            _ => {}
        }
    }
}
