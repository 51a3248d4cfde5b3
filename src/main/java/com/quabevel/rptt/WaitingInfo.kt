package com.quabevel.rptt

// A join that is waiting for an admin's approval.
class WaitingInfo(
    val org: String,
    val invitedBy: String
)
