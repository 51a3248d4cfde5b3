/*
 * A channel a supervisor may hand tasks to, with its members as (id, name) pairs.
 */
package com.quabevel.rptt

class SuperviseGroup(val group: String, val name: String, val members: List<Pair<String, String>>) {
    val groupHex: String get() = group
}
