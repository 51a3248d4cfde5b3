/*
 * Defines the contract screens use to reach the activity: current state, an optional service,
 * prefs and flows, plus callbacks to rerender, toast, switch tabs, open threads and read NFC tags.
 */
package com.quabevel.rptt.ui

import android.app.Activity
import com.quabevel.rptt.Prefs
import com.quabevel.rptt.PttService
import com.quabevel.rptt.UiState

/**
 * The interface between the UI and the Activity.
 */
interface Host {
    val activity: Activity
    val state: UiState
    val service: PttService?
    val prefs: Prefs
    val flows: Flows

    fun rerender()
    fun toast(msg: String)
    fun showTab(index: Int)

    /** Opens the conversation with the peer */
    fun openThread(peerHex: String, name: String)

    /** NFC: whether it is available; after reading a tag, passes the text read to onTag */
    fun nfcAvailable(): Boolean
    fun readNfcTag(onTag: (String?) -> Unit)
}
