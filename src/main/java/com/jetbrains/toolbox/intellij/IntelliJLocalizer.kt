/*
 * Keeps the localization plugin of an IntelliJ-based tool in step with the UI language chosen in
 * settings. configure and onRefresh leave a tool instance unchanged unless its channel has an
 * IntelliJ extension and the exact build has IntelliJ properties. Otherwise applyLocalization
 * deletes the previously recorded plugin jar, writes the locale into the early-access registry,
 * looks up a plugin for the language tag, downloads and extracts it, moves the jar into the
 * plugins directory and records the jar name in the channel extension. That recorded
 * localizationPluginFileName is the only state carried between runs: it tells the next removal
 * which file to delete and tells onRefresh whether a plugin is installed.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.coroutines.flow.singleStateFlow
import com.jetbrains.toolbox.common.io.safeAtomicMove
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.interop.extractZip
import okio.Path.Companion.toOkioPath
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.IntelliJBuildProperties
import com.jetbrains.toolbox.feed.LocalizationPluginInfo
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.queryBuildInfoOrNull

import java.io.IOException

import kotlin.use
import kotlin.uuid.Uuid

import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map

import okio.FileSystem
import okio.Path

import org.tinylog.kotlin.Logger

class IntelliJLocalizer(
    private val settingsManager: SettingsManager,
    private val availableTools: AvailableToolsFacade,
    private val downloadManager: DownloadManager,
    private val shellEnvironment: ShellEnvironment,
    private val fileSystem: FileSystem,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
    private val fileUtils: FileUtils
) : UniversalToolConfigurator(), ToolRefreshHandler {
    override val displayName: StateFlow<LocalizableString> = trl("Localizing…").singleStateFlow()

    /**
     * Returns a copy whose channel comes from applyLocalization, so the recorded plugin name may
     * be cleared, replaced or left as it was.
     */
    override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
        if (toolInstance.channel.getIntellij() == null) {
            return toolInstance
        }

        if(getIntelliJProperties(toolInstance) == null) {
            return toolInstance
        }

        val channel = applyLocalization(toolInstance)
        return toolInstance.copy(channel = channel)
    }

    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        if (toolInstance.channel.getIntellij() == null) {
            return toolInstance
        }

        if(getIntelliJProperties(toolInstance) == null) {
            return toolInstance
        }

        // Only presence is compared, not the file name. For example, nothing recorded and a plugin
        // listed for the current language means install. A recorded jar with no plugin for the
        // language means configure runs, removes it and installs nothing.
        val language = settingsManager.settings.value.ui.language
        val channelLanguage = localizationPluginInfo(toolInstance, language)
        val configuredChannelLanguage: String? = toolInstance.channel.getIntellij()?.localizationPluginFileName

        return when {
            configuredChannelLanguage == null && channelLanguage != null -> configure(toolInstance)
            configuredChannelLanguage != null && channelLanguage == null -> configure(toolInstance)// back to English
            configuredChannelLanguage != null && channelLanguage != null -> {
                return toolInstance
            }

            else -> {
                return toolInstance
            }
        }
    }

    /**
     * drop(1) skips the value the settings flow holds when collection starts, so only later
     * changes react. distinctUntilChanged ignores settings updates that keep the same language.
     * collectLatest cancels a running reapply when a newer language arrives.
     */
    suspend fun reapplyLocalizationAutomatically(toolManager: ToolManager) = settingsManager.settings.drop(1).map {
        it.ui.language
    }.distinctUntilChanged().collectLatest {
        reapplyLocalizationCollector(toolManager, this)
    }

    /**
     * Installs the localization plug-in for the current language selected in the settings.
     *
     */
    private suspend fun applyLocalization(toolInstance: ToolInstance): Channel {
        val channel = toolInstance.channel

        val settings: SelfSettings = settingsManager.settings.value
        val language = settings.ui.language

        // Without a plugins directory nothing is removed or installed, and the channel is returned
        // as it was.
        val pluginsPath = intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance)
        if (pluginsPath == null) {
            return channel
        }

        // Removal runs before the lookup, so switching to a language with no plugin leaves the
        // tool without one. The registry locale is still written in that case.
        val withoutLocalizationPlugin = removeLocalizationPlugin(channel, pluginsPath)
        setLocaleToEarlyAccessRegistry(toolInstance, language)
        val localizationPluginInfo = localizationPluginInfo(toolInstance, language) ?: return withoutLocalizationPlugin

        // The download runs in a download-manager session context, and use closes the progress
        // object afterwards. A failed download keeps the channel without a plugin.
        val pluginZip =
            withContext(downloadManager.createSession()) {
                ActionProgress(-1, notr("")).use { downloadPlugin(localizationPluginInfo.url, it) }
            } ?: return withoutLocalizationPlugin
        return installLocalizationPlugin(withoutLocalizationPlugin, pluginZip, pluginsPath)
    }

    private fun installLocalizationPlugin(channel: Channel, pluginZip: Path, pluginsPath: Path): Channel {
        // Extraction expects the zip to hold a top-level directory with a lib folder. The first
        // listed root and its first entry ending in "jar" are taken, as in
        // tempDir/Root/lib/plugin.jar.
        val tempDir = fileUtils.createTempDirectory("toolbox-l10n").toOkioPath()
        val pluginJar = try {
            extractZip(shellEnvironment, fileSystem, pluginZip, tempDir)

            val extractedRoot = fileSystem.listOrNull(tempDir)?.firstOrNull()
            extractedRoot?.let { fileSystem.listOrNull(it.resolve("lib")) }
                .orEmpty()
                .firstOrNull { it.name.endsWith("jar") }
        } catch (t: Throwable) {
            Logger.error(t, "Failed to extract localization from $pluginZip")
            null
        }

        // The downloaded zip is deleted whether or not extraction found a jar. A failed delete is
        // only logged.
        try {
            fileSystem.delete(pluginZip)
        } catch (e: Exception) {
            Logger.warn(e, "Cannot delete localization plugin zip at $pluginZip")
        }

        if (pluginJar == null) {
            return channel
        }

        try {
            fileSystem.createDirectories(pluginsPath)
            // The jar keeps its own name in the plugins directory, and that name is recorded so
            // removeLocalizationPlugin can find the file later.
            fileSystem.safeAtomicMove(pluginJar, pluginsPath.resolve(pluginJar.name))
            Logger.info("Localization plugin has been installed in ${pluginsPath.resolve(pluginJar.name)}")
            // Only IntelliJChannelExtension entries are rewritten. Any other extensions pass
            // through unchanged.
            return channel.copy(extensions = channel.extensions.map { entry ->
                if (entry is IntelliJChannelExtension) {
                    entry.copy(localizationPluginFileName = pluginJar.name)
                } else entry
            })
        } catch (t: Exception) {
            Logger.warn(t, "Failed to install localization plugin in ${pluginsPath.resolve(pluginJar.name)}.")
            return channel
        } finally {
            try {
                fileSystem.deleteRecursively(tempDir)
            } catch (e: Exception) {
                Logger.warn(e, "Cannot delete localization plugin temp directory at $tempDir")
            }
        }
    }

    private fun removeLocalizationPlugin(channel: Channel, pluginsPath: Path): Channel {
        // If no IntelliJ extension or no recorded file exists, no file is touched.
        val installedChannel = channel.getIntellij() ?: return channel

        val localizationPluginFileName = installedChannel.localizationPluginFileName ?: return channel

        Logger.info("Removing previous localization plugin $localizationPluginFileName")

        val existingLocalizationPlugin = pluginsPath.resolve(localizationPluginFileName)
        try {
            // A failed delete is only logged. The recorded name is still cleared below, so that
            // file is no longer tracked.
            fileSystem.delete(existingLocalizationPlugin)
        } catch (e: Exception) {
            Logger.warn(e, "Cannot delete localization plugin at $existingLocalizationPlugin")
        }

        return channel.copy(extensions = channel.extensions.map { entry ->
            if (entry is IntelliJChannelExtension) {
                entry.copy(localizationPluginFileName = null)
            } else {
                entry
            }
        })
    }

    private suspend fun downloadPlugin(pluginUrl: String, progress: ActionProgress): Path? {
        // A random UUID file name keeps concurrent downloads in the shared download directory from
        // colliding.
        val uuid = Uuid.random()
        val tempPluginFile = downloadManager.downloadDirectory.resolve("$uuid.zip")
        Logger.info("Downloading localization plugin from $pluginUrl")
        tempPluginFile.parent?.let { fileSystem.createDirectories(it) }
        val result = downloadManager.fileDownloader.getFile(
            url = pluginUrl,
            targetFile = tempPluginFile,
            exactSize = -1L,
            progress = progress,
        )

        // On failure the partial file is deleted and null is returned, which makes
        // applyLocalization keep the channel without a plugin.
        if (!result.isSuccessful) {
            Logger.warn("Downloading localization plugin from $pluginUrl has failed. $result")
            fileSystem.delete(tempPluginFile)
            return null
        }

        return tempPluginFile
    }

    private suspend fun setLocaleToEarlyAccessRegistry(
        toolInstance: ToolInstance,
        language: UILanguage
    ) {
        // Without a configuration directory the registry is left untouched and localization
        // continues.
        val configDirectory = intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(toolInstance)
        if (configDirectory == null) {
            return
        }

        try {
            Logger.info("Setting locale to early-access-registry.txt of ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
            // Stores the locale as a BCP 47 tag under i18n.locale, for example "de-DE". Only
            // IOException is caught here, so other exceptions propagate to the caller.
            fileSystem.updateIntelliJEarlyAccessRegistry(configDirectory) { registry ->
                registry.put("i18n.locale", language.locale.toLanguageTag())
            }
        } catch (e: IOException) {
            Logger.warn(
                e,
                "Failed to set locale to early-access-registry.txt of ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}"
            )
        }
    }

    private suspend fun getIntelliJProperties(toolInstance: ToolInstance): IntelliJBuildProperties? {
        // Looks up the build by exact tool id and build number. An unknown build yields null,
        // which makes configure and onRefresh return the instance untouched.
        val buildFlavourProperties =
            availableTools.builds.queryBuildInfoOrNull(BuildPredicate.specific(toolInstance.tool.toolId, toolInstance.tool.buildNumber))

        return buildFlavourProperties?.intelliJProperties
    }

    private suspend fun localizationPluginInfo(
        toolInstance: ToolInstance,
        language: UILanguage
    ): LocalizationPluginInfo? {
        val buildFlavourProperties = getIntelliJProperties(toolInstance) ?: return null

        // The plugin map is keyed by the same language tag written to the registry. A missing key
        // returns null, meaning no plugin exists for that language.
        return buildFlavourProperties.localizationPlugins[language.locale.toLanguageTag()]
    }

}
