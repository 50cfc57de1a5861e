package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.toolbox.ChannelInstallHistory
import com.jetbrains.toolbox.ChannelSettingsManagerBase
import com.jetbrains.toolbox.LocalApplicationsHistoryHolder
import com.jetbrains.toolbox.LocalChannel
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.LocalFeedItemsProvider
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.feed.ApplicationPackage
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemoteOs
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.getLaunchCommand
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import kotlinx.coroutines.flow.StateFlow

/**
 * The installed tools of the tool manager as the items of the older local model that the file-association updater
 * reads: one item per channel, named by the channel's own name.
 */
class InstalledToolItems(private val toolManager: ToolManager) : LocalFeedItemsProvider, LocalApplicationsHistoryHolder, ChannelSettingsManagerBase {
  override val localItems: StateFlow<List<LocalFeedItem>> = toolManager.model.mapState { model ->
    model.mapNotNull { (channelId, state) -> state.toToolInstanceOrNull()?.toLocalFeedItem(channelId) }
  }

  // A channel holds one installed build, so its one item is the active one.
  override fun getHistory(channel: LocalChannel): ChannelInstallHistory = ChannelInstallHistory { it.last() }

  override suspend fun loadChannelSettings(item: LocalFeedItem): ChannelSettings? =
    toolManager.model.value[ChannelId(item.channelId)]?.channel?.let { ChannelSettings(it.customName) }
}

/**
 * The tool keeps the feed's Open With data only when the feed offered it (add_to_open_with); otherwise both stay
 * unknown (null), so the updater asks the current feed.
 */
internal fun ToolInstance.toLocalFeedItem(channelId: ChannelId): LocalFeedItem {
  val associations = tool.fileAssociationsSupport
  val feedItem = RemoteFeedItem(
    toolId = tool.toolId,
    name = tool.toolName,
    version = tool.versionName,
    build = tool.buildNumber,
    fileExtensions = associations?.extensionsWithoutDot,
    addToOpenWith = associations?.let { true },
    argsForOpenWith = associations?.nonStandardArgsForFileOpening,
    `package` = ApplicationPackage(RemoteOs.Windows, ApplicationPackageType.Zip, "", 0, command = getLaunchCommand()?.toString().orEmpty()),
  )
  val directory = channel.installationDirectory
  return LocalFeedItem(feedItem, directory.toString(), LocalChannel(false, directory.toFile(), tool.toolId, channelId.value, false))
}
