/*
 * Plain immutable holder for one call's display values, with no behaviour.
 */
package com.quabevel.rptt

class CallUi(
  val groupHex: String,
  val peerName: String,
  val incoming: Boolean,
  val ringing: Boolean,
)
