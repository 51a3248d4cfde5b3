package com.quabevel.rptt

/** Device management state: lock, kiosk mode, settings access and managed keys. */
class ManagedState(
    val locked: Boolean,
    val lockMessage: String,
    val kiosk: Boolean,
    val allowSettings: Boolean,
    val keys: Set<String>,
)
