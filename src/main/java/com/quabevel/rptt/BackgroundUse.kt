/*
 * Reports whether the app is exempt from battery optimisation, opens a system screen to request
 * that exemption, and builds the matching settings label. allowed treats any failure to learn the
 * state as exempt, so the app never warns without evidence.
 */
package com.quabevel.rptt

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

/**
 * Whether Android may put the app to sleep with the screen off, and
 * asking to be exempted from battery optimisation.
 */
object BackgroundUse {
  private const val TAG = "BackgroundUse"

  /** True when the system will not sleep this app in the background. */
  fun allowed(ctx: Context): Boolean {
    val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
      ?: return true            // nothing to restrict, nothing to ask
    return try {
      pm.isIgnoringBatteryOptimizations(ctx.packageName)
    } catch (e: Exception) {
      Log.w(TAG, "battery optimisation state unknown: ${e.message}")
      true                      // unknown is not alarming
    }
  }

  /**
   * Opens the system's confirmation dialog for lifting the restriction,
   * falling back to the general battery optimisation settings screen.
   *
   * Returns false when neither screen could be opened.
   */
  fun ask(activity: Activity): Boolean {
    // The first screen targets this package directly; the general list is tried only if the first
    // cannot be started.
    val intents = listOf(
      Intent(
        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Uri.parse("package:${activity.packageName}"),
      ),
      Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
    )
    for (intent in intents) {
      try {
        activity.startActivity(intent)
        // True means a screen opened, not that the user granted the exemption; allowed must be
        // checked again afterwards.
        return true
      } catch (e: Exception) {
        Log.w(TAG, "could not open ${intent.action}: ${e.message}")
      }
    }
    return false
  }

  /** Text for the setting and whether it should be shown as a warning. */
  fun settingText(allowed: Boolean): Pair<String, Boolean> =
    if (allowed) {
      "Allowed: Android will not put AIR PTT to sleep" to false
    } else {
      "Restricted: you may miss calls and SOS with the screen off. Tap to allow" to true
    }
}
