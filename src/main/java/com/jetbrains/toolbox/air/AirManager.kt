package com.jetbrains.toolbox.air

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.queryBuildInfoOrNull

/**
 * Methods to retrieve information about AIR builds, whether they exist or installed.
 */
class AirManager(private val toolManager: ToolManager, private val availableTools: AvailableToolsFacade, private val buildsNumberToSave : Int = 5) {

  /**
   * Check that any AIR build is installed locally or available remotely
   */
  suspend fun isAnyBuildExists(): Boolean {
    // Local check runs first; a local hit skips the remote query.
    return isAnyLocalBuildExists() || isAnyRemoteBuildExists()
  }

  /**
   * Check that any AIR build is installed
   */
  fun isAnyLocalBuildExists(): Boolean {
    return toolManager.model.value.entries.any { it.value.tool.toolId == WellKnownApplications.air }
  }

  /**
   * Check that the latest stable AIR build is available remotely
   */
  suspend fun isAnyRemoteBuildExists(): Boolean {
    // Only the latest stable build is queried, so other channels are not counted.
    return availableTools.builds.queryBuildInfoOrNull(BuildPredicate.latestStable(WellKnownApplications.air)) != null
  }

  /**
   * Find if AIR build is being installed and what is the channelId of this install
   */
  fun getInstalling(buildNumber: BuildNumber): ChannelId? {
    // Returns the first non-idle channel's id; null when no channel for this build exists or all
    // are idle.
    return toolManager.model.value.entries
      .find { it.value.tool.toolId == WellKnownApplications.air && it.value.tool.buildNumber == buildNumber && it.value !is ChannelState.Idle }?.key
  }

  /**
   * Uninstall automatically installed AIR builds, keeping the newest [buildsNumberToSave] ones
   */
  fun removeOldBuilds(ignoredBuildNumber: BuildNumber?) {
    // The ignored build is filtered out before counting, so it is neither uninstalled nor takes a
    // kept slot. Manually installed builds are never touched. With the default of 5 and 7 matching
    // builds, the 2 lowest build numbers are uninstalled.
    toolManager.model.value.filter {
      it.value.tool.toolId == WellKnownApplications.air
        && it.value.channel.history.source == InstallSource.InstalledAutomatically
        && it.value.tool.buildNumber != ignoredBuildNumber
    }.map { it.key to it.value.tool.buildNumber }
      .sortedByDescending { it.second }
      .drop(buildsNumberToSave)
      .forEach { toolManager.uninstall(it.first) }
  }
}
