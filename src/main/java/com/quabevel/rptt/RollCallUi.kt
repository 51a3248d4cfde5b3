package com.quabevel.rptt

/** A live roll-call request the UI is being asked to answer. */
class RollCallUi(
    val groupHex: String,
    val groupName: String,
    /** Human name of whoever sent the challenge. */
    val fromName: String,
    /** True once this one has been answered. */
    val answered: Boolean,
)
