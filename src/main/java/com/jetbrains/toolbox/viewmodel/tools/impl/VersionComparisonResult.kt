package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import kotlinx.datetime.LocalDateTime

/** Where a proposed tool is installed: on this machine or on the selected SSH host. */
enum class InstallTarget { Local, SSH }

/** The copy of the tool that is already installed, as the install proposal compares it. */
data class InstalledToolInfo(val versionName: String, val buildNumber: String, val buildDateTime: LocalDateTime?)

/** The installed copy found on an SSH host, with its channel there. */
data class SshInstalledToolState(val channelId: RemoteChannelId, val info: InstalledToolInfo)

/** How the proposed build stands against the installed copy. */
sealed interface VersionComparisonResult {
    data class Upgrade(val installedInfo: InstalledToolInfo) : VersionComparisonResult
    data class SameVersionUpdate(val installedInfo: InstalledToolInfo) : VersionComparisonResult
    data class SameBuild(val installedInfo: InstalledToolInfo) : VersionComparisonResult
    data class NewerVersionInstalled(val installedInfo: InstalledToolInfo) : VersionComparisonResult
    data object NotInstalled : VersionComparisonResult
}
