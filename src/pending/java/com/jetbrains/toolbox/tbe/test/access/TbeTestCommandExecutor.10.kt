package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.intellij.JavaPreferences
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommand
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.UpdateFilter
import kotlinx.coroutines.delay
import org.koin.core.component.KoinComponent
import org.tinylog.kotlin.Logger

/**
 * Runs test access commands. Settings failures are logged and returned as Failed rather than
 * thrown.
 */
internal class TbeTestCommandExecutor : KoinComponent {

  private suspend fun executeToolboxUpdate(feedSource: ToolFeedSource, feedPath: String, updateFilter: UpdateFilter): TbeAccessCommandResult {
    // This stores the feed and also starts an update check. The poll below waits for that check to
    // report.
    executeAddCustomFeed(feedSource, feedPath, updateFilter)
    // Poll up to 11 times, once a second, until the toolbox channel reports an update
    for (i in 0 until 11) {
      // The wait comes before each check, so the first check is one second after the feed is
      // added. With 11 passes that is about 11 seconds at most.
      delay(1000)
      if (hasToolboxAvailableVersionToUpdate()) {
        break
      }
    }

    // The loop can end without finding an update, so check again here. The failure message carries
    // the current Toolbox version.
    if (!hasToolboxAvailableVersionToUpdate()) {
      return TbeAccessCommandResult.Failed("No updates available from feed path $feedPath for $updateFilter. Current Toolbox info ${executeGetToolboxInfo()}")
    }

    Logger.info("Invoking Toolbox update")
    toolManager.update(WellKnownChannelId.toolbox)
    return TbeAccessCommandResult.Ok
  }

  private suspend fun executeAddCustomFeed(feedSource: ToolFeedSource, feedPath: String, updateFilter: UpdateFilter): TbeAccessCommandResult {
    try {
      // Only one of the local path and the last URL is set, chosen by the feed source. The other
      // is cleared to null.
      settingsManager.updateSettings { settings ->
        settings.copy(
          internal = settings.internal.copy(
            isCustomFeedAdded = true,
            customFeed = feedSource,
            customFeedLocalPath = if (feedSource == ToolFeedSource.FILE) feedPath else null,
            customFeedLastUrl = if (feedSource == ToolFeedSource.URL) feedPath else null,
          ),
          update = settings.update.copy(
            updateQualityFilter = updateFilter
          )
        ).apply {
          Logger.info("Updated toolbox settings: $this")
        }
      }
    }
    catch (ex: Exception) {
      Logger.error(ex)
      return TbeAccessCommandResult.Failed("Cannot update toolbox update settings: feed $feedSource ; feed path $feedPath; update filter $updateFilter")
    }

    // The check runs after the settings are stored, so it sees the new feed and filter.
    executeCheckForUpdates()
    return TbeAccessCommandResult.Ok
  }

  private fun executeForceLogsFlush(): TbeAccessCommandResult {
    com.jetbrains.toolbox.log.LogFlusher.forceFlush()
    return TbeAccessCommandResult.Ok
  }

  private fun executeGetToolboxInfo(): TbeAccessCommandResult.ToolVersion {
    val tool = toolManager.channelState[WellKnownChannelId.toolbox]?.value?.tool!!
    return TbeAccessCommandResult.ToolVersion(
      tool.toolName,
      tool.versionName,
      tool.buildNumber,
      tool.ordinalBuildNumber,
    )
  }


  private fun executeGetUserPreferences(path: String, key: String): TbeAccessCommandResult {
    val euaVersion = JavaPreferences.read(path, key)
    return TbeAccessCommandResult.ListOfStrings(listOf(euaVersion.toString()))
  }

  private fun executeGetUserAgreementConfig(): TbeAccessCommandResult {
    val getKoin = getKoin()
    val rootScope = getKoin.scopeRegistry.rootScope
    // The config is taken from the Koin root scope by the type EuaConfigData expects.
    return TbeAccessCommandResult.EuaConfigData(rootScope.get())
  }

  private fun executeEnableStatistics(enabled: Boolean): TbeAccessCommandResult {
    try {
      settingsManager.updateSettings { settings ->
        settings.copy(
          statistics = settings.statistics.copy(enabled = enabled)
        )
      }
    }
    catch (ex: Exception) {
      Logger.error(ex)
      return TbeAccessCommandResult.Failed("Cannot update toolbox settings for setting statistics reporting to$enabled")
    }

    return TbeAccessCommandResult.Ok
  }

  private fun getDownloadCacheSize(): TbeAccessCommandResult {
    val downloadCache = diskUsageManager.state.value.downloadCache
    // This is null when there is no download cache entry. The size is sent in kibibytes.
    return TbeAccessCommandResult.LongValue(downloadCache?.size?.getKibibytes())
  }

  private suspend fun cleanUpDownloadCache(force: Boolean): TbeAccessCommandResult {
    diskUsageManager.cleanUpDownloadCache(force)
    return TbeAccessCommandResult.Ok
  }

  private fun updateChannelFilter(
    update: TbeAccessCommand.ChangeIdeUpdateQuality,
    channel: Channel,
  ) = channel.copy(updateFilter = update.updateFilter)

  /**
   * An update counts as available only when the channel offers an update option. A missing channel
   * or state gives false.
   */
  private fun hasToolboxAvailableVersionToUpdate() =
    toolManager.channelState[WellKnownChannelId.toolbox]
      ?.value?.changeOptions?.update != null

  private class ChannelStateWithId(val id: ChannelId, val state: ChannelState)
}
