package com.jetbrains.toolbox.enterprise.plugin

import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.LiteLocalFeedItem
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.PluginInfo
import com.jetbrains.toolbox.enterprise.LegacyEnterpriseNotificationManager
import com.jetbrains.toolbox.enterprise.rest.DisabledPluginOptionsV2
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.intellij.IntellijConfigDirectoryProvider
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

class LegacyEnterpriseDisabledPluginsManager(   private val channelSettingsManager: ChannelSettingsManager,
                                                private val enterpriseNotificationManager: LegacyEnterpriseNotificationManager,
                                                private val intellijConfigDirectoryProvider: IntellijConfigDirectoryProvider,
                                                 private val fileSystem: FileSystem
                                                    ) {
    /**
     * Enables and disables plugins for a product according to the disabled plugins settings in [options].
     */
    suspend fun updateEnterpriseDisabledPluginsIfRequired(
        item: LocalFeedItem,
        options: ToolV2?
    ) {
        // If there are no options or no disabled-plugin settings, neither the IDE file nor the
        // channel settings are touched.
        val disabledPluginOptions = options?.disabledPlugins
        if (disabledPluginOptions == null) {
            Logger.debug("No custom disabled plugins for ${item.feedItem.presentableFullNameAndVersionAndBuild}")
            return
        }

        val channelSettings =
            channelSettingsManager.loadChannelSettings(item)

        // Getting IDE directory

        val ideDir = intellijConfigDirectoryProvider.resolveIntellijConfigDirectory(item as LiteLocalFeedItem) ?: return
        val currentIdeDisabledPluginsFile=ideDir.resolve("disabled_plugins.txt")



        val actualIdeDisabledPluginIds = getActualDisabledPluginIds(currentIdeDisabledPluginsFile)

        // Enabling runs before disabling, so an ID that appears in both lists ends up disabled.
        val newActualIdeDisabledPluginIds = actualIdeDisabledPluginIds.toMutableSet()
        // Enabling plugins that should be enabled according to the custom-disabled-plugins settings
        val pluginsToEnable = getPluginsToEnable(channelSettings, disabledPluginOptions.notDisabled)
        pluginsToEnable.forEach {
            newActualIdeDisabledPluginIds.removeIf { pluginId ->
                pluginId == it.value
            }
        }

        // Disabling plugins that should be disabled according to the custom-disabled-plugins settings
        val pluginsToDisable = getPluginsToDisable(channelSettings, disabledPluginOptions.disabled)
        pluginsToDisable.forEach {
            newActualIdeDisabledPluginIds.add(it.value)
        }

        // If writing to the disabled_plugins.txt file was successful, then
        // writing the current custom-disabled-plugins state to the Toolbox channel settings,
        // otherwise throwing an error.




        fileSystem.createDirectories(currentIdeDisabledPluginsFile.parent!!)
        // With mustCreate = false an existing file is replaced, not appended to.
        fileSystem.sink(currentIdeDisabledPluginsFile, mustCreate =false).buffer().use {
            it.writeUtf8(newActualIdeDisabledPluginIds.joinToString(separator = "\n"))

        }

        // This runs only after the file write returned. If the write throws, the stored state
        // stays old and the same settings are applied again next time.
        writeEnterpriseDisabledPluginsState(item, disabledPluginOptions)
        // Only IDs that were not already disabled in the file produce a notification.
        newActualIdeDisabledPluginIds.minus(actualIdeDisabledPluginIds).forEach {
            enterpriseNotificationManager.addDisabledPluginInfo(item,
                PluginInfo(it, null)
            )
        }
    }

    /**
     * A missing or unreadable file counts as no disabled plugins. Lines are trimmed, blank lines
     * are dropped and duplicates collapse.
     */
    private fun getActualDisabledPluginIds(currentDisabledPluginsFile: Path): Set<String> {
        return runCatching {
            fileSystem.source(currentDisabledPluginsFile).buffer().use {
                it.readUtf8().lines()
                    .map { line -> line.trim() }
                    .filter { line -> line.isNotBlank() }
                    .toSet()
            }
        }.getOrNull() ?: emptySet()
    }

    private fun getPluginsToEnable(
        settings: ChannelSettings?,
        notDisabledPlugins: List<EnterpriseSetting>
    ): List<EnterpriseSetting> {
        // Extracting the previously stored state of the notDisabled plugin settings from the channel.
        val previousTbeNotDisabledPlugins = settings?.enterpriseNotDisabledPlugins?.toSet() ?: emptySet()
        // Filtering out non-forced plugins that were already in the previously set custom enabled plugins.
        return notDisabledPlugins.filterNot {
            // A non-forced setting that was already stored last time is skipped, so a change made
            // to it in the IDE since then is kept. Forced settings are applied on every run.
            !it.forced && previousTbeNotDisabledPlugins.contains(it)
        }
    }

    private fun getPluginsToDisable(
        settings: ChannelSettings?,
        disabledPlugins: List<EnterpriseSetting>
    ): List<EnterpriseSetting> {
        // Extracting the previously stored state of the disabled plugin settings from the channel.
        val previousTbeDisabledPlugins = settings?.enterpriseDisabledPlugins?.toSet() ?: emptySet()
        // Filtering out non-forced plugins that were already in the previously set custom disabled plugins.
        return disabledPlugins.filterNot {
            // Same rule as for enabling. With stored {A} and new {A, B(forced)}, only B is added
            // to the file, and a re-enabled A stays enabled.
            !it.forced && previousTbeDisabledPlugins.contains(it)
        }
    }

    suspend fun writeEnterpriseDisabledPluginsState(
        item: LocalFeedItem,
        disabledPluginOptions: DisabledPluginOptionsV2
    ) {
        // Both lists are stored in full, including forced entries.
        channelSettingsManager.updateSettings(item.channel) {
            it.enterpriseDisabledPlugins = disabledPluginOptions.disabled
            it.enterpriseNotDisabledPlugins = disabledPluginOptions.notDisabled
        }
    }
}
