package com.jetbrains.toolbox.viewmodel.selfUpdate

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.getVersionNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.WhatsNew
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import kotlinx.coroutines.flow.StateFlow

data class SelfUpdateViewState(
    // True if the update is currently running
    val updateRunning: Boolean,

    // True if an update was found but has not been started yet
    val updateAvailable: Boolean,

    // May be set while an update version is found and is being downloaded
    val downloadingProgress: StateFlow<Float>?,

    // True if an update was found and downloaded but has not been applied yet
    val updateDownloaded: Boolean,

    // True if the Toolbox directory is not writable by the current user.
    val directoryIsNotWritable: Boolean,

    // version number string
    val version: String,

    // name plus version number string
    val nameAndVersion: String,

    // additional view parameters that control the UI behaviour
    val whatsNew: WhatsNew?,
    val updateToOptions : List<InstalledToolSettingsViewState.UpdateOption>,
    val selectedUpdateToOption: InstalledToolSettingsViewState.UpdateOption,
    val activeConnectionsCount: Int,
    val nonIdleTools: Collection<ChannelId>,
    val viewStateLoading: Boolean
) {

    /**
     * Derived on each read, so it always matches nonIdleTools after copy().
     */
    val nonIdleToolsCount: Int
        get() = nonIdleTools.size

    /**
     * Body properties sit outside the primary constructor, so they never take part in equals,
     * hashCode, copy or toString.
     */
    val currentBuildNumber: BuildNumber
        get() = Build.buildNumber

    /**
     * Reads the running build from Build, not the version field of this state.
     */
    val currentVersion: String
        get() = Build.getVersionNumber()

    /**
     * Computed from Build on each read, independent of the nameAndVersion field.
     */
    val currentNameAndVersion: String
        get() = "JetBrains Toolbox ${Build.getVersionNumber()}"

    companion object Factory {

    }
}
