/*
 * Turns PackageInstaller session status broadcasts into calls on the Updater for this context. A
 * pending user action forwards the system's confirm intent, success reports true, and every
 * failure reports false with a user-facing message picked from the status code.
 */
package com.quabevel.rptt

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/** Receives the [android.content.pm.PackageInstaller] session's completion
 *  statuses. */
class UpdateResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val updater = Updater.get(context)
        // A missing status extra reads as STATUS_FAILURE, so it falls into the generic failure
        // message.
        when (val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE
        )) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The system's confirm dialog.
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (confirm != null) updater.onUserActionNeeded(confirm)
            }
            PackageInstaller.STATUS_SUCCESS -> updater.onInstallResult(true, null)
            else -> updater.onInstallResult(false, when (status) {
                // Any status not matched here or below gets the generic text, with a non-blank
                // EXTRA_STATUS_MESSAGE appended: "x" gives "The update was not installed (x)." and
                // a blank one gives "The update was not installed."
                PackageInstaller.STATUS_FAILURE_ABORTED ->
                    "The install was cancelled."
                PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
                    "This update does not work on this phone."
                PackageInstaller.STATUS_FAILURE_CONFLICT ->
                    "Android refused the update because it was signed with a " +
                        "different key. Uninstall AIR PTT once and install it " +
                        "again from the download page."
                else -> "The update was not installed" +
                    (intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                        ?.takeIf { it.isNotBlank() }?.let { " ($it)." } ?: ".")
            })
        }
    }
}
