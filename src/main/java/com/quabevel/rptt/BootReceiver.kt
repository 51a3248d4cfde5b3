/*
 * Starts PttService after a reboot or app update, but only when the saved preferences have radio
 * mode on.
 */
package com.quabevel.rptt

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Brings the radio back up after a reboot or an app update.
 *
 * Only radio mode auto-starts.
 */
class BootReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val action = intent.action
    // Any other action, or a null one, returns here without reading preferences.
    if (action != Intent.ACTION_BOOT_COMPLETED &&
      action != Intent.ACTION_MY_PACKAGE_REPLACED) return

    val prefs = Prefs(context)
    if (!prefs.radioMode) return

    // Starting the service can be refused by the system; log it rather
    // than crash the receiver.
    try {
      PttService.start(context)
    } catch (e: Exception) {
      Log.w("BootReceiver", "cannot start service: ${e.message}")
    }
  }
}
