package com.jetbrains.toolbox.fleet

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
 *  Facade over [toolManager] and [availableTools] for convenient operations with Fleet builds
 */
class FleetManager(private val toolManager: ToolManager,
                   private val availableTools: AvailableToolsFacade,
                   private val buildsNumberToSave: Int = 5) {

                   /**
                    *  Returns true if any build of fleet exists on the system or remote
                    */
                    suspend fun isAnyBuildExists(): Boolean {
                      // local builds are checked first; remote ones only if
                      // there are no locally existing builds
                      if (!isAnyLocalBuildExists()) return isAnyRemoteBuildExists()

                      // Reached only when a local build exists, so no remote query is made.
                      return true
                    }

                    /**
                     *  Returns true if any build of fleet exists on the system
                     */
                    fun isAnyLocalBuildExists(): Boolean {
                      // Any Fleet channel counts, whatever its state or install source.
                      return toolManager.model.value.entries.any { (_, model) -> model.tool.toolId == WellKnownApplications.fleet }
                    }

                    /**
                     *  Returns true if any build of fleet exists on remote
                     */
                    suspend fun isAnyRemoteBuildExists(): Boolean {
                      // Only the last stable remote build is queried. A null result means no such
                      // build was found.
                      val remoteBuild =
                          availableTools.builds.queryBuildInfoOrNull(BuildPredicate.Single.LastStable(WellKnownApplications.fleet))

                      return remoteBuild != null
                    }

                    /**
                     *  Returns the channel id of the first Fleet build with [buildNumber] that is not idle
                     *  @return channel id when such a build is found,
                     *  otherwise null
                     */
                    fun getInstalling(buildNumber: BuildNumber): ChannelId? {
                      // Returns the key of the first match in map iteration order. Idle channels
                      // are skipped, so a build that is only installed returns null.
                      return toolManager.model.value.entries
                          .firstOrNull { (_, model) ->
                            model.tool.toolId == WellKnownApplications.fleet &&
                                model.tool.buildNumber == buildNumber &&
                                model !is ChannelState.Idle
                          }
                          ?.key
                    }

                    /**
                     *  Removes automatically installed Fleet builds except the [buildsNumberToSave] highest ones
                     *  (sorted by buildNumber - from highest to lowest); the build with [ignoredBuildNumber]
                     *  is never removed
                     */
                    fun removeOldBuilds(ignoredBuildNumber: BuildNumber?) {
                      // Manually installed builds and the ignored build are filtered out before
                      // counting, so neither takes one of the kept slots. For example, with 7
                      // automatic builds and buildsNumberToSave = 5, the 2 lowest build numbers
                      // are uninstalled. A negative buildsNumberToSave makes drop throw
                      // IllegalArgumentException.
                      toolManager.model.value
                          // only automatically installed builds are managed here
                          .filter { (_, model) ->
                            model.tool.toolId == WellKnownApplications.fleet &&
                                model.channel.history.source == InstallSource.InstalledAutomatically &&
                                model.tool.buildNumber != ignoredBuildNumber
                          }
                          .map { (customToolId, model) -> customToolId to model.tool.buildNumber }
                          .sortedByDescending { it.second }
                          .drop(buildsNumberToSave)
                          .forEach { toolManager.uninstall(it.first) }
                    }
                  }
