/*
 * One received SOS as the alarm screen and the map show it: who sent it, on which channel, when it
 * arrived, its latest location and text, and whether this device has acknowledged or dismissed it.
 * The service keeps one per (sender, sosId) and updates location and text as SosUpdated events
 * arrive.
 */
package com.quabevel.rptt

import uniffi.ptt_ffi.FfiLocation

class SosAlert(
    val from: ByteArray,
    val sosId: UInt,
    val fromName: String,
    val groupHex: String,
    val receivedMs: Long,
    @Volatile var location: FfiLocation?,
    @Volatile var text: String?,
) {
    @Volatile var acked = false
    @Volatile var dismissed = false
    val hasLocation: Boolean get() = location != null
}
