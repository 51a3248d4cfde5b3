/*
 * Callback that creates a new identity from the settings screen's context and preferences.
 */
package com.quabevel.rptt.ui

import com.quabevel.rptt.OpenMeshLink

internal class NewIdentity(private val screen: SettingsScreen) : () -> Unit {
    override fun invoke() {
        OpenMeshLink.newIdentity(screen.ctx, screen.host.prefs)
    }
}
