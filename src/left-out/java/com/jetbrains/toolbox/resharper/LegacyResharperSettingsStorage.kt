package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.LocalChannel
import com.jetbrains.toolbox.LocalFeedItemsProvider
import com.jetbrains.toolbox.datamodel.ReSharperChannelSettings
import com.jetbrains.toolbox.resharper.model.ReSharperTool

/**
 * Reads and writes the ReSharper hive and active build kept in the legacy channel settings.
 */
class LegacyResharperSettingsStorage(
  private val settingsManager: ChannelSettingsManager,
  private val localFeedItemsProvider: LocalFeedItemsProvider,
  private val helper: ReSharperHelper,
) : ActiveBuildStorage<LocalChannel>, HiveStorage<LocalChannel>, InstalledReSharperToolsProvider<LocalChannel> {
  /**
   * The LinkedHashSet keeps feed order and drops duplicates, and items whose conversion yields
   * null are skipped.
   */
  override fun getInstalledTools(): Set<ReSharperTool<LocalChannel>> = localFeedItemsProvider.localItems.value
    .mapNotNullTo(LinkedHashSet()) { it.toToolInfoOrNull() }

  override suspend fun getStoredHive(extension: LocalChannel): String? {
    val channelSettings = settingsManager.loadChannelSettings(extension)
    return helper.getHiveFromChannelSettings(channelSettings)
  }

  override suspend fun storeHive(extension: LocalChannel, hive: String) {
    settingsManager.updateSettings(extension) {
      // Carries over the existing active build so storing a hive does not clear it; with no
      // section yet, the build starts as null.
      it.resharper = ReSharperChannelSettings(hive, it.resharper?.activeBuild)
    }
  }

  override suspend fun getActiveBuild(extension: LocalChannel): BuildNumber? {
    val channelSettings = settingsManager.loadChannelSettings(extension)
    return channelSettings?.resharper?.activeBuild
  }

  override suspend fun setActiveBuild(extension: LocalChannel, activeBuild: BuildNumber) {
    settingsManager.updateSettings(extension) {
      // Mirrors storeHive by keeping the existing hive.
      it.resharper = ReSharperChannelSettings(it.resharper?.hive, activeBuild)
    }
  }
}
