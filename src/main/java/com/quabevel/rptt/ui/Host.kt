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
 * UI 与 Activity 之间的接口。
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

    /** 打开与对端的会话 */
    fun openThread(peerHex: String, name: String)

    /** NFC：是否可用；读取标签后把读到的文本回调给 onTag */
    fun nfcAvailable(): Boolean
    fun readNfcTag(onTag: (String?) -> Unit)
}
