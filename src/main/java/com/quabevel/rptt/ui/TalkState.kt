/*
 * The four states that TalkButton draws, describes and, when DISABLED, ignores presses in.
 */
package com.quabevel.rptt.ui

enum class TalkState { READY, LISTENING, ON_AIR, DISABLED }
