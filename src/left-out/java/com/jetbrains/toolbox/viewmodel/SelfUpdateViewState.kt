/*
 * Holds one snapshot of the self-update screen. The fields about the running build are read from
 * Build on each access rather than stored.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.versionNumber

data class SelfUpdateViewState(val updateRunning: Boolean,val updateAvailable: Boolean,
                               val version: String,
                               val nameAndVersion: String,
                               val whatsNew: WhatsNew?,
                               val updateToOptions: List<InstalledToolSettingsViewState.UpdateOption>,
                               private val selectedUpdateToOption: Int) {
    /**
     * Body properties lie outside the constructor, so equals, copy and toString ignore them.
     */
    val currentBuildNumber get() = Build.buildNumber
    val currentVersion get() = Build.versionNumber
    val currentNameAndVersion get() = "JetBrains Toolbox ${Build.versionNumber}"

    companion object Factory
}
