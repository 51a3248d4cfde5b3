//! Enrollment with an organisation, over the relay's DEVICE frames (JSON text). The protocol is
//! the organisation stand-in's (stubs/server/Org.kt, top comment); this is the device's side.
//!
//! Link: `rptt://enroll#code=<CODE>&relay=<relay URL, %-encoded>&org=<org name, %-encoded>`.
//! Device → server, after HELLO on every connection until the server answers:
//! `{"t":"enroll","code":"<CODE>"}`.
//! Server → device frames the core acts on (each is also passed on as a DeviceMessage event):
//! `enrolled {org, channels:[{id: group hex, name}], pending}` (the channels are joined as
//! ENTERPRISE groups; Enrolled), `enroll_refused {message}` (unknown, used or expired code;
//! EnrollFailed), `pending {org, invited_by}` (waiting for an admin), `approved`, `revoked` (the
//! ENTERPRISE groups are dropped; Revoked), `group_removed {group: hex id}`.

use crate::core::{err, Core, PttError, INVALID_INVITE};
use crate::wire::{unhex, W};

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

/// The `true`/`false` value of `key` in a flat JSON object.
pub fn json_bool(json: &str, key: &str) -> Option<bool> {
    let at = json.find(&format!("\"{}\"", key))? + key.len() + 2;
    let rest = json[at..].trim_start().strip_prefix(':')?.trim_start();
    if rest.starts_with("true") { Some(true) } else if rest.starts_with("false") { Some(false) } else { None }
}

/// The objects of the array `key` (each as its JSON text), for arrays of flat objects.
pub fn json_objects<'a>(json: &'a str, key: &str) -> Vec<&'a str> {
    let mut out = Vec::new();
    let Some(at) = json.find(&format!("\"{}\"", key)) else { return out };
    let Some(open) = json[at..].find('[').map(|i| at + i) else { return out };
    let (mut start, mut quoted, mut escaped) = (None, false, false);
    for (i, c) in json[open + 1..].char_indices().map(|(i, c)| (open + 1 + i, c)) {
        match c {
            _ if escaped => escaped = false,
            '\\' if quoted => escaped = true,
            '"' => quoted = !quoted,
            '{' if !quoted => start = Some(i),
            '}' if !quoted => if let Some(s) = start.take() { out.push(&json[s..=i]) },
            ']' if !quoted => break,
            _ => {}
        }
    }
    out
}

/// The one-time code of an enrollment link.
fn code_of(link: &str) -> Option<&str> {
    link.strip_prefix("rptt://enroll#")?.split('&').find_map(|p| p.strip_prefix("code=")).filter(|c| !c.is_empty())
}

impl Core {
    pub fn enroll(&mut self, link: &str) -> Result<(), PttError> {
        let link = link.trim();
        if code_of(link).is_none() { return err(INVALID_INVITE, "not an enrollment link") }
        self.org = Org { link: Some(link.into()), org: None, pending: true };
        self.enroll_hello();
        Ok(())
    }

    /// Presents the open enrollment's code to the server (now, and after each relay HELLO) until
    /// the server answers.
    pub fn enroll_hello(&mut self) {
        let Some(link) = self.org.link.clone().filter(|_| self.org.org.is_none()) else { return };
        let code = code_of(&link).unwrap_or_default().to_string();
        self.send_device(&format!("{{\"t\":\"enroll\",\"code\":{}}}", json_quote(&code)));
    }

    /// FfiEnrollment: relay URL, org name, pending.
    pub fn enrollment(&self) -> Vec<u8> {
        let mut w = W::new();
        w.str(&self.relay_target()).opt(self.org.org.as_ref(), |w, o| { w.str(o); }).bool(self.org.pending);
        w.done()
    }

    pub fn on_device_json(&mut self, json: &str) {
        let org = json_str(json, "org").filter(|o| !o.is_empty());
        let open = self.org.link.is_some() && self.org.org.is_none();
        match json_str(json, "t").as_deref() {
            Some("enrolled") if open => {
                let name = org.unwrap_or_default();
                self.org.org = Some(name.clone());
                self.org.pending = json_bool(json, "pending").unwrap_or(false);
                for ch in json_objects(json, "channels") {
                    let (Some(id), Some(n)) = (json_str(ch, "id").and_then(|h| unhex(&h)), json_str(ch, "name")) else { continue };
                    if id.is_empty() || self.group(&id).is_some() { continue }
                    let me = self.member(&self.device, &self.name);
                    let g = crate::core::Group { id, name: n, edition: 3, channel: None, epoch: 1, admin: false, reach: false, scanned: false, members: vec![me], call: None };
                    let _ = self.add_group(g);
                }
                self.ev(E_ENROLLED, |w| { w.str(&name); });
            }
            Some("enroll_refused") if open => {
                self.org = Default::default();
                self.ev(E_ENROLL_FAILED, |_| {});
            }
            Some("pending") if self.org.link.is_some() => {
                if self.org.org.is_none() { self.org.org = org }
                self.org.pending = true;
            }
            Some("approved") => self.org.pending = false,
            Some("revoked") if self.org.link.is_some() => {
                self.org = Default::default();
                for gid in self.groups.iter().filter(|g| g.edition == 3).map(|g| g.id.clone()).collect::<Vec<_>>() { self.drop_group(&gid) }
                self.ev(E_REVOKED, |_| {});
            }
            Some("group_removed") => {
                if let Some(g) = json_str(json, "group").and_then(|h| unhex(&h)).filter(|g| self.group(g).is_some()) { self.drop_group(&g) }
            }
            _ => {}
        }
    }
}
