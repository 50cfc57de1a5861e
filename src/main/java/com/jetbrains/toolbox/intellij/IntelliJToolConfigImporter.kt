/*
 * Carries settings from the previously installed build of a channel into a newly installed
 * IntelliJ-based build, run as a post-install step. execute returns early when the new build has
 * no IntelliJ extension or default config directory, or when the channel overrides its config
 * directories. Otherwise it copies the old vmoptions file, copies the plugins directory, and may
 * leave a migrate.config marker. The marker is written when there was no previous build, or when
 * the previous build resolved its config directory to its own default. Plugin and vmoptions copy
 * failures are logged rather than rethrown.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.applyVmOptions
import com.jetbrains.toolbox.intellij.vmoptions.getVmoptionsPath
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolPostInstaller
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger
import java.io.IOException

class IntelliJToolConfigImporter(
    private val fileSystem: FileSystem,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
    private val vmOptionsManager: VmOptionsManager
) : ToolPostInstaller {
    /**
     * Every branch returns installedTool unchanged, so the result only reports the build; all the
     * work is done on the file system.
     */
    override suspend fun execute(
        installedTool: InstalledTool,
        channelState: ChannelState.HasTargetBuild
    ): InstalledTool {
        if (installedTool.intellijExtension == null) return installedTool
        val intellij = channelState.channel.intellij
        // When the channel overrides its config directories, the settings live in that chosen
        // location and are not migrated.
        if (intellij?.configDirectoriesOverride != null) return installedTool

        val intellijExtension = installedTool.intellijExtension ?: return installedTool
        val defaultConfigDirectories = intellijExtension.defaultConfigDirectories ?: return installedTool

        val newConfigDirectory = defaultConfigDirectories.config?.expanded ?: return installedTool
        val newConfigDirectoryExists = fileSystem.exists(newConfigDirectory)

        // The build being replaced counts as a previous build only if it is an InstalledTool; any
        // other value is treated as no previous build.
        val oldTool = channelState.tool as? InstalledTool
        if (oldTool != null) {
            copyVmOptionsFile(oldTool, newConfigDirectory, channelState.channel)
        }

        // Copy plugins if possible
        val oldPluginsDirectory: Path? = oldTool?.let {
            // With no previous build this stays null, and copyPluginsIfNecessary then logs and
            // skips the copy.
            intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(ToolInstance(channelState.channel, it))
        }
        val newPluginsDirectory = intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(
            ToolInstance(
                channelState.channel,
                installedTool
            )
        )
        copyPluginsIfNecessary(oldPluginsDirectory, newPluginsDirectory, channelState, installedTool)

        // Check that we are the first user for this default config directory
        if (oldTool == null) {
            // A first install gets the marker so the IDE can offer to import settings;
            // populateMigrateConfig itself leaves non-empty config directories alone.
            populateMigrateConfig(
                fileSystem,
                newConfigDirectory,
                displayNameWithVersion(channelState.channel, installedTool)
            )
            return installedTool
        }

        val oldIntellijExtension = oldTool.intellijExtension
        val defaultConfigDirectory =
            oldIntellijExtension?.defaultConfigDirectories?.config?.expanded
        val resolvedConfigDirectory = intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(
            ToolInstance(
                channelState.channel, oldTool
            )
        )
        // If the old build's extension or default config is missing, defaultConfigDirectory is
        // null, so any resolved path differs and no marker is written.
        if (resolvedConfigDirectory != defaultConfigDirectory) {
            // The previous version doesn't use the default config directory, so don't migrate
            return installedTool
        }

        populateMigrateConfig(
            fileSystem,
            newConfigDirectory,
            displayNameWithVersion(channelState.channel, installedTool)
        )
        return installedTool
    }

    /**
     * This method attempts to copy plugins if the new plugins directory is different than the old one.
     */
    private fun copyPluginsIfNecessary(
        oldPluginsDirectory: Path?,
        newPluginsDirectory: Path?,
        channelState: ChannelState.HasTargetBuild,
        installedTool: InstalledTool
    ) {
        // The old moniker comes from channelState.tool, which may not be an InstalledTool, so it
        // is used only in log text.
        val oldToolMoniker = displayNameWithVersion(channelState.channel, channelState.tool)
        val newToolMoniker = displayNameWithVersion(channelState.channel, installedTool)

        if (oldPluginsDirectory == null) {
            Logger.debug("Couldn't determine plugins directory for $oldToolMoniker, won't copy plugins")
            return
        }
        if (newPluginsDirectory == null) {
            Logger.debug("Couldn't determine plugins directory for $newToolMoniker, won't copy plugins")
            return
        }
        if (oldPluginsDirectory == newPluginsDirectory) {
            Logger.debug("Plugins directory for $oldToolMoniker and $newToolMoniker is the same '$oldPluginsDirectory', won't copy plugins")
            return
        }

        // An existing plugins directory is never merged into or overwritten; the copy only fills a
        // directory that is not there yet.
        val newPluginsDirectoryAlreadyExists = fileSystem.exists(newPluginsDirectory)
        if (newPluginsDirectoryAlreadyExists) {
            Logger.debug("Plugins directory '$newPluginsDirectory' for $newToolMoniker already exists, won't copy plugins")
            return
        }

        Logger.info("Copying plugins from '$oldPluginsDirectory' for $oldToolMoniker to '$newPluginsDirectory' for $newToolMoniker")
        try {
            fileSystem.copyRecursively(oldPluginsDirectory, newPluginsDirectory)
            Logger.info("Copied plugins from '$oldPluginsDirectory' for $oldToolMoniker to '$newPluginsDirectory' for $newToolMoniker")
        } catch (e: IOException) {
            // I/O failures are expected and logged as warnings, while other exceptions are logged
            // with their stack trace as errors; neither stops the install.
            Logger.warn("Couldn't copy plugins from '$oldPluginsDirectory' for $oldToolMoniker to '$newPluginsDirectory' for $newToolMoniker: ${e.message}")
        } catch (e: Exception) {
            Logger.error(e,
                "Couldn't copy plugins from '$oldPluginsDirectory' for $oldToolMoniker to '$newPluginsDirectory' for $newToolMoniker",
            )
        }
    }

    /**
     * Moves the old build's vmoptions into the new config directory by re-applying its parsed
     * options through VmOptionsManager, not by copying bytes. It does this only when the channel
     * has no IntelliJ settings or uses the default vmoptions location.
     */
    internal suspend fun copyVmOptionsFile(
        oldTool: InstalledTool,
        newConfigDirectory: Path,
        channel: Channel,
    ) {
        val intellij = channel.intellij
        if (intellij != null && !intellij.defaultVmOptionsLocation) {
            Logger.debug("There is no need to copy vmoptions as it is located in a custom location")
            return
        }
        val toolInstance = ToolInstance(channel, oldTool)
        val oldVmOptionsPath = getVmoptionsPath(toolInstance)
        if (oldVmOptionsPath == null) {
            Logger.warn("Unable to get vmoptions file path for previous version of tool $toolInstance")
            return
        }
        // The file keeps its name and changes only its directory; for example, an old file named
        // idea64.vmoptions becomes newConfigDirectory/idea64.vmoptions.
        val newVmOptionsPath = newConfigDirectory / oldVmOptionsPath.name
        if (oldVmOptionsPath == newVmOptionsPath) {
            Logger.debug("vmoptions path has not changed for the tool '${channel.installationDirectory}': $oldVmOptionsPath")
            return
        }

        try {
            val newVmOptionsFileAlreadyExists = fileSystem.exists(newVmOptionsPath)

            // A vmoptions file already in the new directory wins, so user edits made there are not
            // replaced by the old options.
            if (newVmOptionsFileAlreadyExists) {
                Logger.info("Tool '${channel.installationDirectory}' will use existing '$newVmOptionsPath', no vmoptions will be copied from the previous version")
                return
            }

            val vmOptionsProvider = vmOptionsManager.createProvider(oldVmOptionsPath)
            vmOptionsManager.edit(newVmOptionsPath) {
                applyVmOptions(
                    vmOptionsProvider.options
                )
            }

            Logger.info("Copied '$oldVmOptionsPath' to '$newVmOptionsPath' for tool '${channel.installationDirectory}'")
        } catch (e: IOException) {
            // Only IOException is caught here; any other exception from the provider or editor
            // propagates out of execute.
            Logger.error("Unable to copy '$oldVmOptionsPath' to '$newVmOptionsPath'. ${e::class.simpleName}: ${e.message}")
        }
    }
}

/**
 * Leaves a "migrate.config" marker in an IDE's config directory that has no settings yet, so the
 * IDE offers on its first start to import the settings of an earlier version.
 */
private fun populateMigrateConfig(fileSystem: FileSystem, configDirectory: Path, toolName: String) {
    val marker = configDirectory / "migrate.config"
    // The function returns when the directory holds any entry other than the marker. A missing
    // directory, an empty one, or one with only migrate.config gets the marker written or
    // rewritten with the new tool name.
    if (fileSystem.exists(configDirectory) && fileSystem.list(configDirectory).any { it.name != marker.name }) return
    try {
        // createDirectories also creates missing parents, so a config directory that does not
        // exist yet can still receive the marker.
        fileSystem.createDirectories(configDirectory)
        fileSystem.write(marker) { writeUtf8("# $toolName\n") }
    } catch (e: Exception) {
        // Every failure to create or write is only logged, so a missing marker never fails the
        // install.
        Logger.warn(e) { "Unable to write $marker" }
    }
}
