package com.quabevel.rptt

/** A member's position with its timestamp in milliseconds. */
class MemberPos(val name: String, val lat: Double, val lon: Double, val tsMs: Long)
