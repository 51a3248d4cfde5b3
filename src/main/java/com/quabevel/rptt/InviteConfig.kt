/*
 * Immutable holder for invite settings: allowed, minutes and approval.
 */
package com.quabevel.rptt

class InviteConfig(val allowed: Boolean, val minutes: Int, val approval: Boolean)
