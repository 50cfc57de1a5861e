/*
 * Creates an empty splash-subscription-mode.txt marker in the config directory of IDEA Ultimate
 * installations that have a license valid right now. Two paths lead to updateMarkerFile. The init
 * block reacts to every new license collection and walks all IDEA Ultimate tools currently in the
 * tool manager's model. configure handles a single tool instance using the current license
 * collection. The marker is only ever created, never removed or rewritten.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.licensing.LicenseCollection
import com.jetbrains.toolbox.licensing.LicenseInfoProvider
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import com.jetbrains.toolbox.tools.model.licensing.validAt
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.buffer
import org.tinylog.kotlin.Logger

/**
 * Manages a marker file in tools that need to be notified about the subscription.
 */
internal class IntelliJSplashMarkerFileUpdater(
    private val fileSystem: FileSystem,
    private val licenseInfoProvider: LicenseInfoProvider,
    private val toolManagerProvider: ToolManagerProvider,
    private val clock: Clock,
    coroutineScope: CoroutineScope,
) : UniversalToolConfigurator() {
    /**
     * Resolved on first use, which is the first license emission or the first configure call, not
     * at construction.
     */
    private val toolManager by lazy { toolManagerProvider.getToolManager() }

    init {
        coroutineScope.launch {
            // collectLatest cancels an unfinished pass over the tools as soon as a newer license
            // collection arrives, so only the latest collection is fully applied.
            licenseInfoProvider.licenseCollection.collectLatest { licenseCollection ->
                if (isActive) {
                    licenseCollection?.let {
                        withContext(CoroutineName("${IntelliJSplashMarkerFileUpdater::class.simpleName}->licenseCollection")) {
                            // Reads a snapshot of the model at this moment; tools installed later
                            // get the marker through configure instead.
                            toolManager.model.value.values
                                .mapNotNull { it.toToolInstanceOrNull() }
                                .filter { tool -> tool.tool.toolId == WellKnownApplications.ideaUltimate }
                                .forEach { ephemeralTool ->
                                    updateMarkerFile(ephemeralTool, licenseCollection)
                                }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the instance unchanged; the only effect is the marker file on disk.
     */
    override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
        updateMarkerFile(
            toolInstance,
            licenseInfoProvider.licenseCollection.value
        )
        return toolInstance
    }

    private fun updateMarkerFile(
        toolInstance: ToolInstance,
        licenseCollection: LicenseCollection<LicenseInfo>,
    ) {
        // Builds older than minimumSupportedVersion and any other product are skipped without
        // touching the file system.
        if (toolInstance.tool.toolId != WellKnownApplications.ideaUltimate || toolInstance.tool.buildNumber < minimumSupportedVersion) return
        val intellijChannel = toolInstance.channel.intellij ?: return
        // A config-directory override set on the channel wins; otherwise the default from the
        // tool's IntelliJ extension is used, and it may be null.
        val configDirectoryOverride = intellijChannel.configDirectoriesOverride 
            ?: ((toolInstance.tool as EphemeralTool).intellijExtension?.defaultConfigDirectories)
        val configDirectory = intellijChannel.ideDirectories.override(configDirectoryOverride)?.config?.expanded
            ?: return

        val installedTool = toolInstance.tool
        val now = clock.now()
        // Only the single best license for this tool is checked; if that one is not valid at now,
        // nothing is created even if another license would be.
        val license = licenseCollection.filter(installedTool).best(now)?.takeIf { it.validAt(now) } ?: return

        val markerFile = configDirectory.resolve("splash-subscription-mode.txt")
        try {
            // An existing marker is left as is, so repeated calls from both paths make no further
            // changes.
            if (!fileSystem.exists(markerFile)) {
                val toolName = "'${installedTool.toolName} ${installedTool.versionName}'"
                // The config directory is never created here; a missing directory only produces a
                // log line.
                if (!fileSystem.exists(configDirectory)) {
                    Logger.info("Config directory '$configDirectory' does not exist; the marker file will not be created even though the license for $toolName was found")
                    return
                }

                Logger.info("License found for $toolName, creating marker file '$markerFile'")
                fileSystem.sink(markerFile).buffer().use {
                    // the content does not matter, we just need to create an empty file
                }
            }
        } catch (ex: Exception) {
            // Failures are logged and swallowed, so configure still returns normally and the
            // collector keeps running.
            Logger.error(ex, "Unable to create marker file '$markerFile'")
        }
    }

    companion object {
        private val minimumSupportedVersion = BuildNumber("253")
    }
}
